/*
 * Holds one property's details: photos and facilities are non-null lists, while category,
 * coordinates, address, description and check times may be null.
 */
package com.lordania.map.data

data class PropertyDetails(
    val id: String,
    val name: String,
    val category: Category?,
    val latitude: Double?,
    val longitude: Double?,
    val address: String?,
    val description: String?,
    val photos: List<String>,
    val facilities: List<String>,
    val checkInFrom: String?,
    val checkOutUntil: String?,
)
