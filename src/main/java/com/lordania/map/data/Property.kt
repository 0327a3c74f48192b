package com.lordania.map.data

data class Property(
    val id: String,
    val name: String,
    val category: Category,
    val city: String?,
    val district: String?,
    val address: String?,
    val cover: String?,
    val distanceKm: Double?,
    val rating: Double?,
    val reviewCount: Int,
    val minPrice: Double?,
    val available: Boolean?,
    val facilities: List<String>,
    val breakfastIncluded: Boolean,
    val rooms: List<RoomOffer>,
    /** Promo discount percentage, or null. */
    val discountPercent: Double? = null,
    /** Room amenity labels. */
    val roomAmenities: List<String> = emptyList(),
    /** Included / extras labels. */
    val roomIncluded: List<String> = emptyList(),
    /** Bedding labels. */
    val bedTypes: List<String> = emptyList(),
    /** View labels. */
    val views: List<Pair<String, String>> = emptyList(),
    /** Pets allowed. */
    val petsAllowed: Boolean = false,
    val isNew: Boolean = false,
    /** Hotel star rating, or null. */
    val stars: Int? = null,
    /** Cheapest room's bed summary. */
    val cheapestBeds: String? = null,
    /** Cheapest room's name. */
    val cheapestRoomName: String? = null,
    /** Cheapest room's size. */
    val cheapestSize: Double? = null,
    /** Distance to the city centre, km. */
    val cityCenterKm: Double? = null,
) {
    /** Cheapest price once the promo discount is applied; null when there is no promo. */
    val discountedPrice: Double?
        get() {
            val d = discountPercent
            val p = minPrice
            // A zero or negative discount yields null, not the full price, so callers fall back to
            // minPrice. Example: 200 with 15 percent gives 200 × 0.85 = 170.
            return if (d != null && d > 0 && p != null) p * (1 - d / 100.0) else null
        }

    /** Room-level included + amenity labels, de-duplicated. */
    val roomFeatures: List<String>
        get() = (roomIncluded + roomAmenities).distinct()

    /** Total units left across room types, or null when none is reported. */
    val freeUnits: Int?
        get() {
            // Rooms that report no count are skipped rather than counted as zero, so [2, null, 3]
            // gives 5. Null comes only when no room reports a count; if every room reports 0, the
            // result is 0.
            val lefts = rooms.mapNotNull { it.left }
            return if (lefts.isEmpty()) null else lefts.sum()
        }
}
