/*
 * Holds one booking's property, room, stay dates, guests, pricing, cancellation, payment and map
 * details; only the guest total is derived, and everything else is stored as passed in.
 */
package com.lordania.map.data

import java.time.LocalDate
import java.time.OffsetDateTime

/**
 * As a data class with only val properties, instances compare by value and are changed through
 * copy().
 */
data class Reservation(
    val id: String,
    val code: String?,
    val status: String,
    val displayStatus: String?,
    val category: String,
    val propertyId: String?,
    val propertyName: String,
    val propertyType: String?,
    val cover: String?,
    val address: String?,
    val city: String?,
    val rating: Double?,
    val reviewCount: Int,
    val roomName: String?,
    val roomCover: String?,
    val beds: String?,
    val roomAmenities: List<String>,
    val breakfastIncluded: Boolean,
    val checkIn: LocalDate?,
    val checkOut: LocalDate?,
    val checkInTime: String?,
    val checkOutTime: String?,
    val nights: Int,
    val adults: Int,
    val children: Int,
    val total: Double?,
    val discountPercent: Double?,
    val arrival: String?,
    val specialRequests: String?,
    val canCancel: Boolean,
    val freeCancelUntil: OffsetDateTime?,
    val freeCancelNow: Boolean,
    val cancellationRule: String?,
    val paymentMethods: List<String>,
    val paymentNotice: String?,
    val gallery: List<String>,
    val location: GeoPoint?,
    val nightly: List<Pair<LocalDate, Double?>>,
    val unread: Int,
    val noShow: Boolean,
) {
    /**
     * Computed on each access, so after copy() it still equals adults plus children; 2 adults and
     * 1 child give 3.
     */
    val guests get() = adults + children
}
