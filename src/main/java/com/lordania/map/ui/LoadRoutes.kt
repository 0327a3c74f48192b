/*
 * Starts the driving and walking route requests concurrently in the caller's scope, then writes
 * each result into its own state.
 */
package com.lordania.map.ui

import androidx.compose.runtime.MutableState

import com.lordania.map.data.GeoPoint
import com.lordania.map.data.RouteInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadRoutes(vm: AppViewModel, from: GeoPoint, to: GeoPoint, driveState: MutableState<RouteInfo?>, walkState: MutableState<RouteInfo?>) {
    val drive = async { drivingRoute(vm, from, to) }
    val walk = async { walkingRoute(vm, from, to) }
    // Drive is awaited first, so walkState is set only after driveState, even when the walking
    // request finishes sooner.
    driveState.value = drive.await()
    walkState.value = walk.await()
}
