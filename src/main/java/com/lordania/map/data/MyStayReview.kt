/*
 * Holds one booking's stay and review state as an immutable value; only bookingId, propertyName
 * and canReview are non-null, and reviewId and scores may be omitted.
 */
package com.lordania.map.data

import kotlinx.serialization.json.JsonObject

/**
 * Generated equality and copy() cover all seventeen properties, scores included.
 */
data class MyStayReview(
    val bookingId: String,
    val code: String?,
    val propertyId: String?,
    val propertyName: String,
    val city: String?,
    val roomName: String?,
    val checkIn: String?,
    val checkOut: String?,
    val canReview: Boolean,
    val rating: Int?,
    val title: String?,
    val comment: String?,
    val status: String?,
    val reason: String?,
    val ownerReply: String?,
    val reviewId: String? = null,
    val scores: JsonObject? = null,
)
