/*
 * Connects the map screen to navigation, opening either the account route or a property's route.
 */
package com.lordania.map

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.MapScreen

@Composable
internal fun MapRoute(vm: AppViewModel, nav: NavHostController) {
    // Records the id on the view model before navigating to that property's route.
    MapScreen(vm, openProperty = { id ->
        vm.selectedId = id
        nav.navigate("property/$id")
    }, openAccount = {
        nav.navigate("account")
    })
}
