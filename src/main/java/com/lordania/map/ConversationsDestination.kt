/*
 * Shows the conversations list with the shared view model: back pops the stack, and opening a
 * conversation navigates to its chat route.
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.ConversationsScreen

internal class ConversationsDestination(
  private val vm: AppViewModel,
  private val nav: NavHostController,
) {
  @Composable
  fun Content(scope: AnimatedContentScope, it: NavBackStackEntry) {
    // Keyed on nav, remember keeps the same lambda instance across recompositions until the
    // controller changes.
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    val onOpen = remember(nav) { { id: String -> nav.navigate("chat/" + id) } }
    ConversationsScreen(vm = vm, onBack = onBack, openChat = onOpen)
  }
}
