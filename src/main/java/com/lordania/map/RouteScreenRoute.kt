/*
 * Shows RouteScreen for the property id taken from the back stack entry, with a back callback that
 * pops.
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.RouteScreen

@Composable
fun AnimatedContentScope.RouteScreenRoute(vm: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) {
    val id = entry.arguments?.getString("id") ?: ""
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    // fallbackName stays null when the entry has no "name" argument, unlike id, which falls back
    // to "".
    RouteScreen(vm, id, onBack, fallbackName = entry.arguments?.getString("name"))
}
