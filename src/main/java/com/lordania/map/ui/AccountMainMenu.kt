/*
 * Builds the account screen's primary menu as a vertical stack of rows. Each tap either scrolls
 * the list or passes a fixed section key to the caller's open callback. Badge counts come from the
 * shared dashboard state and fall back to zero while it is null.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Luggage
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lordania.map.data.Dashboard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The scope runs the suspend scroll animation, which cannot be called directly from a click
 * lambda. The listState is the list that the dashboard row scrolls.
 */
@Composable
fun AccountMainMenu(
    scope: CoroutineScope,
    listState: LazyListState,
    open: (String) -> Unit,
    dashboard: MutableState<Dashboard?>,
) {
    Column {
        // The dashboard entry scrolls the account list back to the top
        MenuRow(Icons.Filled.Dashboard, "İdarə paneli", "Ümumi baxış", onClick = {
            scope.launch { listState.animateScrollToItem(0) }
        })
        // Reading dashboard.value here makes the badges recompose whenever the state is replaced.
        // For example, upcoming = 3 shows 3, while a null dashboard shows 0.
        MenuRow(Icons.Filled.Luggage, "Rezervasiyalarım", badge = dashboard.value?.upcoming ?: 0, onClick = { open("reservations") })
        MenuRow(Icons.AutoMirrored.Filled.Chat, "Mesajlar", "Obyektlərlə yazışma", badge = dashboard.value?.unreadMessages ?: 0, onClick = { open("messages") })
        MenuRow(Icons.Filled.Notifications, "Bildirişlər", badge = dashboard.value?.unreadNotifications ?: 0, onClick = { open("notifications") })
        MenuRow(Icons.Filled.Star, "Rəylərim", badge = dashboard.value?.pendingReviews ?: 0, onClick = { open("reviews") })
        // The complaints row passes no badge argument, so it uses MenuRow's default.
        MenuRow(Icons.Filled.Gavel, "Şikayətlərim", onClick = { open("complaints") })
    }
}
