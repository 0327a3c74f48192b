package com.lordania.map.data

/** A position in degrees. A data class, so two points with the same coordinates are equal. */
data class GeoPoint(val latitude: Double, val longitude: Double)
