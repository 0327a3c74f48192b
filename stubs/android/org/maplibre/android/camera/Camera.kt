// Stand-in for MapLibre's native renderer (org.maplibre.android), which cannot load in Robolectric:
// only the members the app calls, drawing nothing.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.cameraFor

/** Where the camera looks; a null target or a negative zoom leaves that part unchanged. */
class CameraPosition(@JvmField val target: LatLng?, @JvmField val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = -1.0
        fun target(target: LatLng?) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { CameraPosition(latLng, zoom) }

    /** Centres the bounds and zooms in as far as they still fit inside the view less [padding]. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map -> map.cameraFor(bounds, padding) }
}
