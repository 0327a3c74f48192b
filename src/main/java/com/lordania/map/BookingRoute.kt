/*
 * Reads the property and room ids from the back stack entry and wires BookingScreen to navigation
 * callbacks for back, completion and login.
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.BookingScreen

@Composable
fun AnimatedContentScope.BookingRoute(vm: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) {
    // Missing arguments become empty strings, which BookingScreen receives unchanged.
    val pid = entry.arguments?.getString("propertyId") ?: ""
    val rid = entry.arguments?.getString("roomId") ?: ""
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    // popUpTo("map") without inclusive removes everything above map, so Back from reservations
    // returns to the map.
    val onDone: () -> Unit = remember(nav) { { nav.navigate("reservations") { popUpTo("map") } } }
    val onLogin: () -> Unit = remember(nav) { { nav.navigate("login") } }
    BookingScreen(vm, pid, rid, onBack, onDone, onLogin)
}
