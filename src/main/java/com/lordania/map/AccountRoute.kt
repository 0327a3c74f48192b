/*
 * Adapts the account screen to the navigation graph. It builds remembered callbacks that pop back,
 * open login, open "reservation/{id}" or navigate to any route string, and passes them to
 * AccountScreen.
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.AccountScreen
import com.lordania.map.ui.AppViewModel

@Composable
fun AnimatedContentScope.AccountRoute(vm: AppViewModel, nav: NavHostController, it: NavBackStackEntry) {
    // Keying on nav keeps each lambda's identity across recompositions while the controller stays
    // the same.
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    val onLogin: () -> Unit = remember(nav) { { nav.navigate("login") } }
    val onOpenResa: (String) -> Unit = remember(nav) { { id -> nav.navigate("reservation/$id") } }
    val onNavigate: (String) -> Unit = remember(nav) { { route -> nav.navigate(route) } }
    AccountScreen(vm, onBack, onLogin, onOpenResa, onNavigate)
}
