/*
 * Adapts ComplaintsScreen to the nav graph by passing it the shared AppViewModel and turning its
 * callbacks into NavHostController calls.
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.ComplaintsScreen

/** Nav destination: complaints list. */
class ComplaintsDestination(private val model: AppViewModel, private val controller: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops one entry, and opening an id pushes "reservation/<id>" above this list, so id
        // 42 becomes reservation/42.
        ComplaintsScreen(
            model,
            onBack = { controller.popBackStack() },
            onOpenReservation = { id -> controller.navigate("reservation/$id") },
        )
    }
}
