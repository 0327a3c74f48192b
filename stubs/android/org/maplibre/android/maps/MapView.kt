// Stand-in for MapLibre's native renderer (org.maplibre.android), which cannot load in Robolectric:
// only the members the app calls. An ordinary view that draws nothing; a tap reaches the map's
// click listeners and a drag pans the camera.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.hypot
import org.maplibre.android.camera.CameraPosition

class MapView(context: Context) : FrameLayout(context) {
    private var map: MapLibreMap? = null
    private val waiting = mutableListOf<OnMapReadyCallback>()
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() { waiting.clear() }

    /** As in MapLibre, the map is ready once the view has a surface (here: a size). */
    fun getMapAsync(callback: OnMapReadyCallback) {
        map?.let { callback.onMapReady(it) } ?: waiting.add(callback)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post {
            // A new size changes what the projection gives, so the camera listeners hear of it.
            map?.cameraMoved() ?: MapLibreMap(this).let { m ->
                map = m
                waiting.toList().forEach { it.onMapReady(m) }
                waiting.clear()
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val m = map ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y; dragging = false }
            MotionEvent.ACTION_MOVE -> if (dragging || hypot(event.x - lastX, event.y - lastY) > ViewConfiguration.get(context).scaledTouchSlop) {
                dragging = true
                if (m.uiSettings.isScrollGesturesEnabled) {
                    val centre = PointF(width / 2f + lastX - event.x, height / 2f + lastY - event.y)
                    m.cameraPosition = CameraPosition.Builder().target(m.projection.fromScreenLocation(centre)).build()
                }
                lastX = event.x; lastY = event.y
            }
            MotionEvent.ACTION_UP -> if (!dragging) m.click(PointF(event.x, event.y))
        }
        return true
    }
}
