/*
 * Builds property-screen callbacks. Booking a room either opens "book/{id}/{roomId}" directly or,
 * when the filter has no dates, stores the request in caller-owned state and raises the
 * date-picker flag.
 */
package com.lordania.map

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lordania.map.data.RoomOffer
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.PropertyScreen

@Composable
fun AnimatedContentScope.PropertyRoute(
    vm: AppViewModel,
    nav: NavHostController,
    pendingBook: MutableState<Pair<String, String>?>,
    pickDates: MutableState<Boolean>,
    entry: NavBackStackEntry
) {
    val id = entry.arguments?.getString("id") ?: ""
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    // hasDates is read at click time, not at composition. The result therefore follows the current
    // filter even though the lambda is remembered.
    val onBookRoom: (RoomOffer) -> Unit = remember(vm, nav, id) {
        { room ->
            if (vm.filter.hasDates) nav.navigate("book/$id/${room.id}")
            else {
                // The pending (propertyId, roomId) pair stays in the caller's state, so whoever
                // shows the picker can resume the booking afterwards.
                pendingBook.value = id to room.id
                pickDates.value = true
            }
        }
    }
    // No keys, so this lambda is created once for this composition.
    val onPickDates: () -> Unit = remember { { pickDates.value = true } }
    val onShowRoute: () -> Unit = remember(nav, id) { { nav.navigate("route/$id") } }
    val onSignIn: () -> Unit = remember(nav) { { nav.navigate("login") } }
    PropertyScreen(vm, id, onBack, onBookRoom, onPickDates, onShowRoute, onSignIn)
}
