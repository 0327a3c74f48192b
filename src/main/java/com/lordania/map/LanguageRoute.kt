/*
 * Wraps LanguageScreen for navigation, giving it a single remembered callback that pops the
 * current destination.
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.ui.LanguageScreen

@Composable
fun AnimatedContentScope.LanguageRoute(nav: NavHostController, it: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    LanguageScreen(onBack)
}
