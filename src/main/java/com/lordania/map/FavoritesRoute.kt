/*
 * Connects the favorites screen to navigation: back pops the stack, and choosing a property
 * navigates to "property/" followed by its id.
 */
package com.lordania.map

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.FavoritesScreen

@Composable
internal fun FavoritesRoute(vm: AppViewModel, nav: NavHostController) {
    FavoritesScreen(vm, onBack = { nav.popBackStack() },
        openProperty = { nav.navigate("property/$it") })
}
