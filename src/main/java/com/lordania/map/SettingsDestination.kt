/*
 * Adapts SettingsScreen to the nav graph with the shared AppViewModel, mapping back to a stack pop
 * and the language option to a push of the fixed "language" route.
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.SettingsScreen

/** Nav destination: settings screen. */
class SettingsDestination(private val model: AppViewModel, private val controller: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Language is pushed above settings, so popping from it returns here.
        SettingsScreen(
            model,
            onBack = { controller.popBackStack() },
            onOpenLanguage = { controller.navigate("language") },
        )
    }
}
