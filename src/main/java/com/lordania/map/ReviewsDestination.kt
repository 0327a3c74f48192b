/*
 * Shows ReviewsScreen with the shared AppViewModel, and its only navigation is back, which pops
 * one back stack entry.
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.ReviewsScreen

/** Nav destination: my reviews. */
class ReviewsDestination(private val model: AppViewModel, private val controller: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // No forward routes are wired, so this screen can leave only by popping to whatever opened
        // it.
        ReviewsScreen(model, onBack = { controller.popBackStack() })
    }
}
