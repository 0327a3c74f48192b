package com.lordania.map.data

/**
 * Describes a booking for display; dates stay as strings, and only currency, status and canCancel
 * are non-null.
 */
data class BookingSummary(
    val id: String,
    val code: String?,
    val propertyName: String?,
    val city: String?,
    val roomName: String?,
    val checkIn: String?,
    val checkOut: String?,
    val nights: Int?,
    val total: Double?,
    val currency: String,
    val status: String,
    val canCancel: Boolean,
)
