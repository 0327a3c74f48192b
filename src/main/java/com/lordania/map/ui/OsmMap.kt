package com.lordania.map.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lordania.map.BuildConfig
import com.lordania.map.data.GeoPoint
import com.lordania.map.ui.theme.Brand
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

// The open OpenFreeMap Liberty style. No tokens, no backend.
private val STYLE_URL = BuildConfig.MAP_STYLE_URL

private fun GeoPoint.ll() = LatLng(latitude, longitude)

/**
 * Moves the camera of the [OsmMap] it is given to. [map] is set while that map is ready; a move
 * asked for before then waits in [pending] (only the latest one), and OsmMap applies it once ready.
 */
class MapController {
    var map: MapLibreMap? = null
    var pending: (() -> Unit)? = null

    fun moveTo(p: GeoPoint, zoom: Double) = set { it.animateCamera(CameraUpdateFactory.newLatLngZoom(p.ll(), zoom)) }

    /** Frames all [points], keeping [paddingPx] free on every side. */
    fun fit(points: List<GeoPoint>, paddingPx: Int) = set {
        it.animateCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(points.map { p -> p.ll() }).build(), paddingPx))
    }

    private fun set(move: (MapLibreMap) -> Unit) {
        map?.let(move) ?: run { pending = { map?.let(move) } }
    }
}

/**
 * A MapLibre map centred on [start] at [zoom]. The `content` slot lets each screen
 * anchor a pin/label to a geo coordinate via the supplied `toScreen` projection.
 */
@Composable
fun OsmMap(
    modifier: Modifier,
    controller: MapController,
    start: GeoPoint,
    zoom: Double,
    // Optional route polyline, drawn while it has at least two points. null = no route.
    route: List<GeoPoint>? = null,
    routeColor: Color = Brand.primary,
    // Master gesture switch for pan/zoom.
    gesturesEnabled: Boolean = true,
    // Fired on any single tap on the map. The click is never consumed, so MapLibre
    // still does its own default handling.
    onMapClick: (() -> Unit)? = null,
    // Optional overlay composables (pins, callouts) laid on top of the map.
    // Scoped to the Box so callers can use Modifier.align etc. The toScreen projection
    // maps a GeoPoint to its current on-screen pixel, re-projecting on every camera move
    // (cameraTick) so overlays track pan/zoom; null when the map is not ready.
    content: @Composable BoxScope.(toScreen: (GeoPoint) -> Offset?) -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Bumped on every camera move so the overlay projection re-reads positions.
    var cameraTick by remember { mutableIntStateOf(0) }
    // Drives the route-line effect: it re-runs once the Style is loaded (style==null → no) and
    // whenever the route changes.
    var style by remember { mutableStateOf<Style?>(null) }

    val mapView = remember {
        // MapLibre must be initialised once before any MapView is created.
        MapLibre.getInstance(context)
        // No saved instance state is restored. The view starts fresh each time it is remembered
        // anew.
        MapView(context).also { it.onCreate(null) }
    }

    DisposableEffect(lifecycle, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Catch up if we're already past a state (e.g. re-attach after rotation).
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStart()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onResume()
        onDispose {
            lifecycle.removeObserver(observer)
            controller.map = null   // don't keep a dead map (e.g. after rotation re-creates it)
            // Pause → stop → destroy in order.
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }

    // The listener below reads the callback of the latest composition, not the first one.
    val onMapClick by rememberUpdatedState(onMapClick)
    DisposableEffect(mapView) {
        // start, zoom and gesturesEnabled are applied once, when the map first becomes ready. The
        // effect is keyed on mapView only, so later values of these parameters do not reach the
        // map.
        mapView.getMapAsync { map ->
            map.cameraPosition = CameraPosition.Builder()
                .target(start.ll())
                .zoom(zoom)
                .build()

            // Lock rotation/tilt and hide the MapLibre logo.
            map.uiSettings.isRotateGesturesEnabled = false
            map.uiSettings.isTiltGesturesEnabled = false
            map.uiSettings.isLogoEnabled = false
            // Master gesture switch (false freezes pan/zoom only; rotate lock above still holds).
            map.uiSettings.setAllGesturesEnabled(gesturesEnabled)

            // Re-project overlays whenever the camera moves.
            map.addOnCameraMoveListener { cameraTick++ }
            // The idle event gives one final re-projection at the camera's resting position.
            map.addOnCameraIdleListener { cameraTick++ }

            // Forward every map tap; returning false leaves the click unconsumed.
            map.addOnMapClickListener { onMapClick?.invoke(); false }

            map.setStyle(Style.Builder().fromUri(STYLE_URL)) { loadedStyle ->
                style = loadedStyle   // Style is loaded → triggers the route-line effect
                cameraTick++   // settle the overlay projection once tiles/style are in
            }
            controller.map = map
            // This runs after controller.map is assigned, so a deferred set() finds the map it
            // needs. Clearing pending afterwards keeps it from running twice.
            controller.pending?.invoke()   // apply any set() that arrived before the map was ready
            controller.pending = null
            // Overlays composed before the map was ready got null from toScreen. This bump makes
            // them project again now that controller.map exists.
            cameraTick++
        }
        // The view's pause, stop and destroy happen in the lifecycle effect above.
        onDispose { }
    }

    // Route line: add/update a GeoJSON source + line layer on the loaded Style, shown
    // while `route` has at least two points, empty otherwise. On first draw the source
    // + layer are added; on update only the source changes.
    LaunchedEffect(style, route) {
        // Until the style has loaded there is nothing to draw on. Setting style re-runs this
        // effect.
        val s = style ?: return@LaunchedEffect
        // A line needs at least two points. A null route or one with fewer points draws nothing.
        val hasRoute = route != null && route.size >= 2
        // The source is reused across re-runs. Only its GeoJSON is replaced, and the layer below
        // refers to it by the same "route" id.
        val source = s.getSourceAs<GeoJsonSource>("route")
            ?: GeoJsonSource("route").also { s.addSource(it) }
        if (s.getLayer("route-line") == null) {
            s.addLayer(
                LineLayer("route-line", "route").withProperties(
                    PropertyFactory.lineColor(routeColor.toArgb()),
                    PropertyFactory.lineWidth(5f),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round"),
                )
            )
        }
        // GeoJSON orders coordinates longitude first, unlike LatLng.
        val points = if (hasRoute) route!!.map { Point.fromLngLat(it.longitude, it.latitude) } else emptyList()
        // An empty LineString clears the route when there isn't one.
        source.setGeoJson(Feature.fromGeometry(LineString.fromLngLats(points)))
    }

    Box(modifier) {
        // The factory returns the remembered view, so recomposition never creates a second
        // MapView.
        AndroidView({ mapView }, Modifier.fillMaxSize())
        // Overlay layer: pins/callouts anchored to geo points via the live projection.
        Box(Modifier.fillMaxSize()) {
            // Reading the tick here recreates the projection after every camera move.
            val tick = cameraTick
            val toScreen: (GeoPoint) -> Offset? = { p ->
                if (tick >= 0) {
                    // Yields null while no map is attached.
                    controller.map?.projection?.toScreenLocation(p.ll())?.let { pt -> Offset(pt.x, pt.y) }
                } else {
                    null
                }
            }
            content(toScreen)
        }
    }
}

/**
 * Places the element so that its bottom centre (or its centre, if [centered]) sits on
 * the screen pixel [point]. The element takes no space in the layout.
 */
fun Modifier.anchorAt(point: Offset, centered: Boolean = false): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    // A 0×0 size keeps the element out of the layout. Placement is offset from this node's origin.
    // For example, with a 40×60 element at point (100, 200), it is placed at (80, 140), or at (80,
    // 170) when centered.
    layout(0, 0) {
        val height = placeable.height.toFloat()
        placeable.place(
            (point.x - placeable.width / 2f).toInt(),
            (point.y - if (centered) height / 2f else height).toInt(),
        )
    }
}
