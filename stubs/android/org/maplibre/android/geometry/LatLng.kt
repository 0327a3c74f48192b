// Stand-in for MapLibre's native renderer (org.maplibre.android), which cannot load in Robolectric:
// only the members the app calls, drawing nothing.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

/** The box around a set of points, as LatLngBounds.Builder builds it. */
class LatLngBounds(val latitudeNorth: Double, val longitudeEast: Double, val latitudeSouth: Double, val longitudeWest: Double) {
    class Builder {
        private val points = mutableListOf<LatLng>()
        fun include(point: LatLng) = apply { points += point }
        fun includes(points: List<LatLng>) = apply { this.points += points }
        fun build() = LatLngBounds(
            points.maxOf { it.latitude }, points.maxOf { it.longitude },
            points.minOf { it.latitude }, points.minOf { it.longitude },
        )
    }
}
