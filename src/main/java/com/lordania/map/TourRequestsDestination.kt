/*
 * Shows TourRequestsScreen with the shared AppViewModel; back pops one entry, and no other
 * navigation is wired from this destination.
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.TourRequestsScreen

/** Nav destination: my tour requests. */
class TourRequestsDestination(private val model: AppViewModel, private val controller: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Leaving this screen always goes back through the stack, never to a fixed route.
        TourRequestsScreen(model, onBack = { controller.popBackStack() })
    }
}
