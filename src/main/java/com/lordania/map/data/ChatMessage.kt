/*
 * Immutable record of one chat message; createdAt may be null.
 */
package com.lordania.map.data

import java.time.OffsetDateTime

data class ChatMessage(
    val id: String,
    val mine: Boolean,
    val text: String,
    val status: String,
    val createdAt: OffsetDateTime?,
)
