package com.lordania.map.data

import java.time.OffsetDateTime

data class AppNotification(
    val id: String,
    val title: String,
    val body: String?,
    val link: String?,
    val isRead: Boolean,
    val createdAt: OffsetDateTime?,
) {
    /** The first UUID found in the link, taken as the booking id; null when there is none. */
    val bookingId: String?
        get() {
            // A null link means there is no booking id.
            val l = link ?: return null
            // The match is unanchored and case-insensitive. Only the 8-4-4-4-12 hex shape is
            // checked, and the regex is rebuilt on every access.
            return Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                .find(l)?.value
        }
}
