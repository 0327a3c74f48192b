/*
 * Immutable favorite entry; city, type and rating may be null, but reviewCount cannot.
 */
package com.lordania.map.data

data class Favorite(
    val propertyId: String,
    val name: String,
    val city: String?,
    val type: String?,
    val rating: Double?,
    val reviewCount: Int,
)
