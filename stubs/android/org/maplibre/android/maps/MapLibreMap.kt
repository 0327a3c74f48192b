// Stand-in for MapLibre's native renderer (org.maplibre.android), which cannot load in Robolectric:
// only the members the app calls, drawing nothing.
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

/** The map of one MapView: its camera, projection, listeners and style. */
class MapLibreMap internal constructor(internal val view: MapView) {
    fun interface OnCameraMoveListener { fun onCameraMove() }
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }

    private val moveListeners = mutableListOf<OnCameraMoveListener>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()
    private val clickListeners = mutableListOf<OnMapClickListener>()

    val uiSettings = UiSettings()
    val projection = Projection(view, this)
    var style: Style? = null
        private set

    /** Setting it moves the camera at once; the listeners then hear a move and an idle. */
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        set(value) {
            field = CameraPosition(value.target ?: field.target, if (value.zoom < 0) field.zoom else value.zoom.coerceIn(0.0, 25.5))
            cameraMoved()
        }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.getCameraPosition(this)
    }

    // Nothing is drawn, so there is nothing to animate: the camera lands at once.
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addOnCameraMoveListener(listener: OnCameraMoveListener) { moveListeners += listener }
    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners += listener }
    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }

    /** The style is not fetched (no tiles are drawn): an empty style is loaded at once. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = Style(builder.uri)
        style = loaded
        callback.onStyleLoaded(loaded)
    }

    internal fun cameraMoved() {
        moveListeners.toList().forEach { it.onCameraMove() }
        idleListeners.toList().forEach { it.onCameraIdle() }
    }

    internal fun click(point: PointF) = clickListeners.toList().any { it.onMapClick(projection.fromScreenLocation(point)) }
}

class UiSettings {
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isLogoEnabled = true

    fun setAllGesturesEnabled(enabled: Boolean) {
        isRotateGesturesEnabled = enabled
        isTiltGesturesEnabled = enabled
        isScrollGesturesEnabled = enabled
    }
}
