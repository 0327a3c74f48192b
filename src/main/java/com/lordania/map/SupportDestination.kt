/*
 * Shows SupportScreen with the shared AppViewModel, and its single callback pops one back stack
 * entry, returning to whatever screen opened support.
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.SupportScreen

/** Nav destination: support. */
class SupportDestination(private val model: AppViewModel, private val controller: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        SupportScreen(model, onBack = { controller.popBackStack() })
    }
}
