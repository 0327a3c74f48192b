/*
 * Lists the accommodation categories, each with a lookup key and a display label.
 */
package com.lordania.map.data

enum class Category(val key: String, val label: String) {
    Hotel("hotel", "Otel"),
    Hostel("hostel", "Hostel"),
    Villa("villa", "Bağ evi"),
    Apartment("apartment", "Mənzil");

    companion object {
        /**
         * Returns null for a null or unknown key; a key matches only if it is exactly equal, case
         * included.
         */
        fun of(key: String?): Category? = entries.firstOrNull { it.key == key }
    }
}
