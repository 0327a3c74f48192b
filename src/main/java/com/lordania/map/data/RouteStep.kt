package com.lordania.map.data

/** One maneuver of the route — turn/keep/arrive, with the street name when known. */
data class RouteStep(
    /** left | right | slight_left | slight_right | sharp_left | sharp_right |
     *  straight | uturn | roundabout | arrive | depart | merge | fork_left |
     *  fork_right | ramp_on | ramp_off | end_left | end_right | exit_roundabout */
    val kind: String,
    /** UI-facing Azeri instruction (mapped from OSRM maneuver). */
    val text: String,
    /** Street name, e.g. "Nizami küçəsi"; null when the way is unnamed. */
    val street: String?,
    val meters: Int,
    val at: GeoPoint?,
)
