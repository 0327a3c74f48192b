/*
 * Holds the inputs for booking a room: dates, guest counts, optional notes and an idempotency key.
 */
package com.lordania.map.data

import java.time.LocalDate

data class BookingRequest(
    val roomId: String,
    val checkIn: LocalDate,
    val checkOut: LocalDate,
    val adults: Int,
    val children: Int,
    val arrivalWindow: String?,
    val specialRequests: String?,
    val idempotencyKey: String,
)
