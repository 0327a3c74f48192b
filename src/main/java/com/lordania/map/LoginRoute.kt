/*
 * Connects LoginScreen to navigation. Both leaving and finishing pop the back stack, so the user
 * returns to the screen that pushed "login".
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.LoginScreen

@Composable
fun AnimatedContentScope.LoginRoute(vm: AppViewModel, nav: NavHostController, it: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    // Same action as onBack: a completed login goes back to whichever screen opened it.
    val onDone: () -> Unit = remember(nav) { { nav.popBackStack() } }
    LoginScreen(vm, onBack, onDone)
}
