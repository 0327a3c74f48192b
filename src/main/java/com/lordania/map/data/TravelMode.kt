/*
 * Lists the travel modes, each pairing a path string with a display label.
 */
package com.lordania.map.data

/** Routing profile. Driving uses the car graph; walking uses the pedestrian graph. */
enum class TravelMode(val path: String, val label: String) {
    Drive("routed-car", "Avtomobillə"),
    Walk("routed-foot", "Piyada"),
}
