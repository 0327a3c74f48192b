/*
 * Immutable record in which ip, userAgent and both OffsetDateTime timestamps may be null.
 */
package com.lordania.map.data

import java.time.OffsetDateTime

data class DeviceSession(
    val id: String,
    val ip: String?,
    val userAgent: String?,
    val createdAt: OffsetDateTime?,
    val lastSeenAt: OffsetDateTime?,
    val current: Boolean,
)
