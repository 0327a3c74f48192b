/*
 * Immutable summary of one booking's conversation and its unread count.
 */
package com.lordania.map.data

import java.time.OffsetDateTime

data class Conversation(
    val bookingId: String,
    val propertyName: String,
    val lastMessageAt: OffsetDateTime?,
    val unread: Int,
)
