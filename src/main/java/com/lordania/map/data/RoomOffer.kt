/*
 * Holds a room's nightly price and availability, with an optional remaining count.
 */
package com.lordania.map.data

data class RoomOffer(
    val id: String,
    val name: String,
    val capacity: Int,
    val pricePerNight: Double,
    val available: Boolean,
    val left: Int?,
)
