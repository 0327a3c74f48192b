package com.lordania.map.ui

import androidx.compose.runtime.MutableState

import com.lordania.map.data.GeoPoint
import com.lordania.map.data.RouteInfo

import kotlinx.coroutines.CoroutineScope

internal class PropertyScreenFitCameraAction(private val vm: AppViewModel, private val camera: MapController, private val target: GeoPoint, private val driveState: MutableState<RouteInfo?>) {
  // Fits the camera to the route, the user's location and the target once all are known
  suspend operator fun CoroutineScope.invoke() {
    val me = vm.myLocation
    val pts = driveState.value?.points
    // With no route points or no user location this does nothing, and nothing here retries. It
    // must run again once both exist.
    if (pts != null && me != null) camera.fit(pts + me + target, 80)
  }

}
