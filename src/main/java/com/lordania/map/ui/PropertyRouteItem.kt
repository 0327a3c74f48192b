/*
 * Builds the distance-and-route section of a property's lazy list item. When the user's location
 * is known, it shows a row of three distance tiles (straight line, driving, walking). When a
 * target point exists, it adds a small map that draws the driving polyline and a button that
 * starts routing. The route holders and the loading flag are MutableState objects passed in by the
 * caller. The tiles read them to choose between a value, an ellipsis while loading and a dash, and
 * driveState also goes to the camera-fitting action.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lordania.map.data.GeoPoint
import com.lordania.map.data.Property
import com.lordania.map.data.RouteInfo
import com.lordania.map.ui.theme.Brand

/**
 * Extends LazyItemScope, so it is meant to be called from inside a lazy list item. The location
 * check controls the tiles, and the target check controls the map and button.
 */
@Composable
internal fun LazyItemScope.MapContent(
    vm: AppViewModel,
    target: GeoPoint?,
    id: String,
    onRoute: () -> Unit,
    straight: Double?,
    driveState: MutableState<RouteInfo?>,
    routesLoading: MutableState<Boolean>,
    walkState: MutableState<RouteInfo?>,
    property: Property?
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        SectionTitle("Məsafə və marşrut")
        Spacer(modifier = Modifier.height(8.dp))
        // With no known location, only the permission hint appears in place of the tiles, but the
        // map below can still render.
        if (vm.myLocation == null) {
            Text(
                "Məsafəni görmək üçün məkan icazəsi verin.",
                color = Brand.muted
            )
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(space = 8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // distanceText takes kilometres, since route meters are divided by 1000 before the
                // call. So straight is passed unchanged as kilometres, and a null result falls
                // back to a dash.
                DistanceTile(
                    icon = Icons.Filled.Straighten,
                    label = "Düz xətt",
                    distance = distanceText(straight) ?: "—",
                    duration = null,
                    modifier = Modifier.weight(weight = 1f)
                )
                // A loaded route wins over the loading flag. For example, meters 2500 becomes 2.5,
                // while a null route shows "…" during loading and "—" after it. Duration stays
                // null without a route.
                DistanceTile(
                    icon = Icons.Filled.DirectionsCar,
                    label = "Avtomobil",
                    distance = driveState.value?.let { route ->
                        distanceText(route.meters / 1000.0)
                    } ?: if (routesLoading.value) "…" else "—",
                    duration = driveState.value?.let { route ->
                        durationText(route.seconds)
                    },
                    modifier = Modifier.weight(weight = 1f)
                )
                DistanceTile(
                    icon = Icons.AutoMirrored.Filled.DirectionsWalk,
                    label = "Piyada",
                    distance = walkState.value?.let { route ->
                        distanceText(route.meters / 1000.0)
                    } ?: if (routesLoading.value) "…" else "—",
                    duration = walkState.value?.let { route ->
                        durationText(route.seconds)
                    },
                    modifier = Modifier.weight(weight = 1f)
                )
            }
            // The connection hint appears only once loading has ended with neither a driving nor a
            // walking route.
            if (!routesLoading.value && driveState.value == null && walkState.value == null) {
                Text(
                    "Yol məsafəsi hazırda hesablanmadı — internet bağlantısını yoxlayın.",
                    color = Brand.muted,
                    fontSize = 12.sp
                )
            }
        }
        Spacer(modifier = Modifier.height(height = 10.dp))
        val t = target
        if (t != null) {
            // Remembered so the same controller survives recomposition and is shared by the camera
            // effect and OsmMap.
            val routeMap = remember { MapController() }
            // Re-runs whenever the driving route changes
            LaunchedEffect(key1 = driveState.value) {
                // The action gets the shared controller plus driveState so it can fit the camera
                // to the target and the current route.
                with(PropertyScreenFitCameraAction(
                    vm = vm,
                    camera = routeMap,
                    target = t,
                    driveState = driveState
                )) { invoke() }
            }
            // The map starts centred on the target at zoom 14. The route stays null until a
            // driving route arrives, so only the marker is drawn at first.
            OsmMap(
                controller = routeMap,
                start = t,
                zoom = 14.0,
                route = driveState.value?.points,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .clip(RoundedCornerShape(16.dp)),
                routeColor = Brand.primary,
                content = { toScreen -> with(PropertyScreenMapMarkerContent(
                    target = t,
                    property = property
                )) { invoke(toScreen) } }
            )
            Spacer(modifier = Modifier.height(height = 10.dp))
            // Keyed on vm, id, t and onRoute so the click lambda is rebuilt only when one of these
            // changes.
            val onRouteClick = remember(
                vm,
                id,
                t,
                onRoute
            ) {
                {
                    // Stores the coordinates under this id before calling onRoute, so they are
                    // saved by the time the route callback runs.
                    vm.coordinates.remember(id, t)
                    onRoute()
                }
            }
            OutlinedButton(
                onClick = onRouteClick,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Marşrut")
            }
        }
    }
}
