/*
 * Shows the chat screen for one back-stack entry, giving it the shared view model, the entry's
 * conversation id and a back action.
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.ChatScreen

internal class ChatDestination(
  private val vm: AppViewModel,
  private val nav: NavHostController,
) {
  @Composable
  fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A missing arguments bundle or id yields an empty string.
    val id = entry.arguments?.getString("id").orEmpty()
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    ChatScreen(vm = vm, conversationId = id, onBack = onBack)
  }
}
