/*
 * Lists the user's reservations under four tab chips. All reservations are fetched once and
 * grouped by category. The selected tab's key picks one group, which is sorted by check-in and
 * then shown as cards that open the reservation by id.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lordania.map.data.Reservation
import com.lordania.map.ui.theme.Brand

/** Reservation tabs: Reservation.category key to label, in chip order. */
internal val tabs = listOf(
    "upcoming" to "Gələcək",
    "active" to "Hazırkı",
    "past" to "Keçmiş",
    "cancelled" to "Ləğv olunmuş",
)

/** All reservations, grouped in tabs by category; a card opens the reservation. */
@Composable
fun ReservationsScreen(vm: AppViewModel, onBack: () -> Unit, onOpenReservation: (String) -> Unit) {
    // null means not loaded yet, which keeps the empty-tab message hidden during the first fetch.
    var list by remember { mutableStateOf<List<Reservation>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val tab = remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the fetch runs once while the screen stays in composition; a failure
    // leaves list null and sets error.
    LaunchedEffect(Unit) { runCatching { vm.api.reservations() }.onSuccess { list = it }.onFailure { error = it.message } }
    // A reservation whose category is none of the four tab keys appears in no tab.
    val grouped = (list ?: emptyList()).groupBy { it.category }
    val key = tabs[tab.intValue].first
    // Stays to come run soonest first; finished and cancelled ones latest first.
    val shown = grouped[key].orEmpty().sortedWith(if (key == "upcoming" || key == "active") ReservationCheckInAscending else ReservationCheckInDescending)
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        PremiumHeader("Rezervasiyalarım", null, onBack)
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip gets the tab state and the groups; the tests expect labels with counts
            // such as "Gələcək (1)".
            items(tabs.size) { ReservationsTabContent(tab, grouped)(this, it) }
        }
        LazyColumn(contentPadding = PaddingValues(vertical = 10.dp)) {
            error?.let { item { ReservationsErrorText(it)(this) } }
            if (list != null && shown.isEmpty()) item { Text("Bu bölmədə rezervasiya yoxdur", Modifier.padding(16.dp), color = Brand.muted) }
            // Keys are reservation ids, and the click passes on the id of the tapped card.
            items(shown.size, AccountItemsKey({ it.id }, shown)) { AccountReservationItem(shown) { onOpenReservation(it.id) }(this, it) }
        }
    }
}
