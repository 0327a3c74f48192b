/*
 * Holds the criteria for one property search as an immutable value, plus derived values for the
 * count of active filters, date presence, head count and stay length.
 */
package com.lordania.map.data

import java.time.LocalDate

data class SearchFilter(
    val type: Category? = null,
    val query: String = "",
    val checkIn: LocalDate? = null,
    val checkOut: LocalDate? = null,
    val guests: Int = 2,
    val children: Int = 0,
    val radiusKm: Int = 10,
    val minPrice: Int? = null,
    val maxPrice: Int? = null,
    val minRating: Double? = null,
    val onlyAvailable: Boolean = false,
    val facilities: Set<String> = emptySet(),
    val breakfastIncluded: Boolean = false,
    val discountOnly: Boolean = false,
    val petsAllowed: Boolean = false,
    val newOnly: Boolean = false,
    val bedTypes: Set<String> = emptySet(),
    val roomFeatures: Set<String> = emptySet(),
    val views: Set<String> = emptySet()
) {
    /**
     * Price counts once whether one or both bounds are set, and each other flag counts once; each
     * selected set entry adds one. Query, dates, guests and radius are not counted. Example:
     * maxPrice plus petsAllowed plus two facilities gives 4.
     */
    val activeCount: Int
        get() = listOf(
            minPrice != null || maxPrice != null,
            minRating != null,
            onlyAvailable,
            breakfastIncluded,
            discountOnly,
            petsAllowed
        ).count { it } + facilities.size + bedTypes.size + roomFeatures.size + views.size
    val hasDates: Boolean get() = checkIn != null && checkOut != null
    val totalGuests: Int get() = guests + children
    /**
     * The difference in epoch days, so epoch days 100 to 103 give 3 nights. It is 0 when either
     * date is missing, and negative if checkOut precedes checkIn.
     */
    val nights: Int
        get() = if (checkIn != null && checkOut != null)
            (checkOut.toEpochDay() - checkIn.toEpochDay()).toInt() else 0
}
