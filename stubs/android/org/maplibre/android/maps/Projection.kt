// Stand-in for MapLibre's native renderer (org.maplibre.android), which cannot load in Robolectric:
// only the members the app calls, drawing nothing. The projection is the real Web-Mercator one.
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

// Web Mercator in world units 0..1 (x east from 180°W, y south from 85.05°N).
private fun mercX(longitude: Double) = (longitude + 180) / 360
private fun mercY(latitude: Double): Double {
    val r = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
    return (1 - ln(tan(r) + 1 / cos(r)) / PI) / 2
}
private fun latLng(x: Double, y: Double) = LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y)))), x * 360 - 180)

/** Screen pixels of the view <-> coordinates, for the camera's centre and zoom. */
class Projection internal constructor(private val view: MapView, private val map: MapLibreMap) {
    // The world is 512 density-independent pixels wide at zoom 0, as in MapLibre.
    internal fun scale(zoom: Double) = 512.0 * 2.0.pow(zoom) * view.resources.displayMetrics.density

    fun toScreenLocation(latLng: LatLng): PointF {
        val camera = map.cameraPosition
        val target = camera.target!!
        val s = scale(camera.zoom)
        return PointF(
            ((mercX(latLng.longitude) - mercX(target.longitude)) * s + view.width / 2.0).toFloat(),
            ((mercY(latLng.latitude) - mercY(target.latitude)) * s + view.height / 2.0).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val camera = map.cameraPosition
        val target = camera.target!!
        val s = scale(camera.zoom)
        return latLng(mercX(target.longitude) + (point.x - view.width / 2.0) / s, mercY(target.latitude) + (point.y - view.height / 2.0) / s)
    }
}

internal fun MapLibreMap.cameraFor(bounds: LatLngBounds, padding: Int): CameraPosition {
    val west = mercX(bounds.longitudeWest)
    val east = mercX(bounds.longitudeEast)
    val north = mercY(bounds.latitudeNorth)
    val south = mercY(bounds.latitudeSouth)
    val fit = minOf((view.width - 2 * padding).coerceAtLeast(1) / (east - west), (view.height - 2 * padding).coerceAtLeast(1) / (south - north))
    return CameraPosition(latLng((west + east) / 2, (north + south) / 2), log2(fit / projection.scale(0.0)).coerceIn(0.0, 25.5))
}
