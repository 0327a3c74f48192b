/*
 * Adapts ProfileScreen to the nav graph with the shared AppViewModel: back pops one entry, and
 * deletion resets the stack to a fresh map screen.
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.ProfileScreen

/** Nav destination: profile screen. */
class ProfileDestination(private val model: AppViewModel, private val controller: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The inclusive popUpTo("map") removes the old map entry and everything above it before
        // map is pushed, so back cannot return to the profile.
        ProfileScreen(
            model,
            onBack = { controller.popBackStack() },
            onDeleted = { controller.navigate("map") { popUpTo("map") { inclusive = true } } },
        )
    }
}
