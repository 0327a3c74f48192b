/*
 * Shows the signed-in account's dashboard and reservations, or a sign-in prompt when vm.account is
 * null. A LaunchedEffect keyed on the account fetches the dashboard and the reservation list
 * through vm.api into remembered state, and the LazyColumn reads that state. Reservations are
 * sorted with ReservationCheckInDescending before display. A failed reservation fetch sets an
 * error row above the list, while a failed dashboard fetch is ignored and the dashboard stays
 * null.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lordania.map.data.Dashboard
import com.lordania.map.data.Reservation
import com.lordania.map.ui.theme.Brand

/** Account home: dashboard, shortcut and account menus, then the reservations; a guest is offered sign-in. */
@Composable
fun AccountScreen(vm: AppViewModel, onBack: () -> Unit, onLogin: () -> Unit, onOpenResa: (String) -> Unit, onNavigate: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Kept as a MutableState object rather than a delegate, so that the same holder can be passed
    // to AccountPremiumCards.
    val dashboard = remember { mutableStateOf<Dashboard?>(null) }
    var reservations by remember { mutableStateOf<List<Reservation>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    val account = vm.account
    // The effect restarts whenever the account changes. For a guest it returns at once, so nothing
    // is fetched.
    LaunchedEffect(account) {
        if (account == null) return@LaunchedEffect
        // runCatching swallows a dashboard failure with no message, so the cards get a null
        // dashboard.
        runCatching { vm.api.dashboard() }.onSuccess { dashboard.value = it }
        // Only a failure writes error, so its message becomes the error row shown before the
        // reservation items.
        runCatching { vm.api.reservations() }.onSuccess { reservations = it.sortedWith(ReservationCheckInDescending) }.onFailure { error = it.message }
    }
    Column(Modifier.fillMaxSize().background(Brand.soft)) {
        PremiumHeader(account?.displayName ?: "Hesab", account?.email, onBack)
        if (account == null) {
            PremiumCard(Modifier.padding(16.dp)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Rezervasiyalarınızı və mesajlarınızı görmək üçün hesabınıza daxil olun.", color = Brand.muted)
                    Button(onLogin, Modifier.fillMaxWidth()) { Text("Daxil ol") }
                }
            }
        } else LazyColumn(state = listState, contentPadding = PaddingValues(bottom = 24.dp)) {
            // The header cards get the list state and scope alongside the dashboard holder,
            // letting them act on this list.
            item { AccountPremiumCards(scope, listState, onNavigate, dashboard, vm, onBack)(this) }
            item { Text("Rezervasiyalarım", Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp), color = Brand.primaryDark, fontWeight = FontWeight.Bold) }
            // Adds the error row only when error is non-null, so a successful load adds no extra
            // item.
            error?.let { item { ReservationsErrorText(it)(this) } }
            // One item per reservation. The key helper receives the id selector together with the
            // list.
            items(reservations.size, AccountItemsKey({ it.id }, reservations), AccountItemsContentType(AccountItemsNoContentType, reservations)) {
                // A tap hands the tapped reservation's id to onOpenResa.
                AccountReservationItem(reservations) { onOpenResa(it.id) }(this, it)
            }
        }
    }
}
