/*
 * Adapts NotificationsScreen to the nav graph by passing it the shared AppViewModel and turning
 * its callbacks into NavHostController calls.
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.NotificationsScreen

/** Nav destination: notifications inbox. */
class NotificationsDestination(private val model: AppViewModel, private val controller: NavHostController) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // This screen's callback is named openReservation, not onOpenReservation; a tapped id
        // becomes the route reservation/<id>, and back pops one entry.
        NotificationsScreen(
            model,
            onBack = { controller.popBackStack() },
            openReservation = { id -> controller.navigate("reservation/$id") },
        )
    }
}
