package com.lordania.map.ui

/** Facility filter keys mapped to their display labels. */
val FacilityFilters = linkedMapOf(
    "wifi" to "Wi-Fi", "parking" to "Parkinq", "breakfast" to "Səhər yeməyi",
    "air_conditioning" to "Kondisioner", "pool" to "Hovuz",
    "airport_shuttle" to "Hava limanı transferi", "restaurant" to "Restoran",
    "spa" to "Spa", "gym" to "Fitnes", "family_rooms" to "Ailə otaqları",
    "pets_allowed" to "Ev heyvanı olar", "kitchen" to "Mətbəx",
)
