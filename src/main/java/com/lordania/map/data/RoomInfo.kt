package com.lordania.map.data

/** A room's display info — amenity/attribute codes plus custom labels and photos. */
data class RoomInfo(
    val id: String,
    val name: String,
    val description: String?,
    val capacity: Int,
    val sizeSqm: Double?,
    val beds: String?,
    val breakfastIncluded: Boolean,
    val view: String?,
    val amenities: List<String>,
    val customAmenities: List<String>,
    val photos: List<String>,
)
