/*
 * Fetches a walking route between two points from the view model's routes; the result may be null.
 */
package com.lordania.map.ui

import com.lordania.map.data.GeoPoint
import com.lordania.map.data.RouteInfo
import com.lordania.map.data.TravelMode

internal suspend fun walkingRoute(vm: AppViewModel, from: GeoPoint, to: GeoPoint): RouteInfo? = vm.routes.route(from, to, TravelMode.Walk)
