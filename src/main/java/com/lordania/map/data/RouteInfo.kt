/*
 * Holds one computed route: its mode, distance, duration, path points and optional steps.
 */
package com.lordania.map.data

data class RouteInfo(
    val mode: TravelMode,
    val meters: Int,
    val seconds: Long,
    val points: List<GeoPoint>,
    val steps: List<RouteStep> = emptyList(),
)
