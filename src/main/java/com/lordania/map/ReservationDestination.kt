/*
 * Shows one reservation with the shared view model and maps its callbacks to navigation: back pops
 * the stack, and chat, route and property actions navigate.
 */
package com.lordania.map

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.ReservationScreen

internal class ReservationDestination(
  private val vm: AppViewModel,
  private val nav: NavHostController,
) {
  @Composable
  fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val id = entry.arguments?.getString("id") ?: ""
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    val onChat = remember(nav) { { id: String -> nav.navigate("chat/$id") } }
    // Uri.encode percent-encodes the name so spaces or '&' stay inside the name query parameter;
    // pid "7" with name "A B" gives "route/7?name=A%20B".
    val onOpenRoute = remember(nav) { { pid: String, name: String ->
      nav.navigate("route/$pid?name=" + Uri.encode(name))
    } }
    val onOpenOtherProperty = remember(nav) { { pid: String ->
      nav.navigate("property/$pid")
    } }
    ReservationScreen(
      vm = vm,
      reservationId = id,
      onBack = onBack,
      onOpenChat = onChat,
      onOpenRoute = onOpenRoute,
      onOpenProperty = onOpenOtherProperty,
    )
  }
}
