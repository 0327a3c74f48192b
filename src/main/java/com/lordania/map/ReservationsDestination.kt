/*
 * Adapts ReservationsScreen to the nav graph by passing it the shared AppViewModel and turning its
 * callbacks into NavHostController calls.
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.ReservationsScreen

/** Nav destination: reservations list. */
class ReservationsDestination(private val model: AppViewModel, private val controller: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An opened id pushes reservation/<id> above this list, so back from that detail returns
        // here, and back from here pops one entry.
        ReservationsScreen(
            model,
            onBack = { controller.popBackStack() },
            onOpenReservation = { id -> controller.navigate("reservation/$id") },
        )
    }
}
