/*
 * Immutable record of one complaint; bookingId, response and createdAt may be null.
 */
package com.lordania.map.data

import java.time.OffsetDateTime

data class Complaint(
    val id: String,
    val bookingId: String?,
    val reason: String,
    val description: String,
    val status: String,
    val response: String?,
    val createdAt: OffsetDateTime?,
)
