/*
 * Builds one account-list item from three padded premium cards: the main account menu, a secondary
 * menu, and a column of profile, settings, support and logout rows. Every navigation goes through
 * open with a route string. The main menu also gets the coroutine scope, list state and dashboard
 * state. Logout starts vm.logout() in scope and then leaves the screen through onBack.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lordania.map.data.Dashboard
import com.lordania.map.ui.theme.Brand

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Dashboard, shortcut and account menu cards shown as one item of the account list.
 */
class AccountPremiumCards(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val open: (String) -> Unit,
    private val dashboard: MutableState<Dashboard?>,
    private val vm: AppViewModel,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The 10dp spacer sits before each card, including the first, so cards are separated by
        // 10dp and the first is offset from the item's top.
        Spacer(Modifier.height(10.dp))
        PremiumCard(Modifier.padding(horizontal = 16.dp)) {
            // This card alone receives scope, listState and dashboard; the other two cards only
            // get open.
            AccountMainMenu(scope, listState, open, dashboard)
        }
        Spacer(Modifier.height(10.dp))
        PremiumCard(Modifier.padding(horizontal = 16.dp)) {
            AccountSecondaryMenu(open)
        }
        Spacer(Modifier.height(10.dp))
        PremiumCard(Modifier.padding(horizontal = 16.dp)) {
            Column {
                MenuRow(Icons.Filled.Person, "Hesabım", "Şəxsi məlumatlar, şifrə, cihazlar") { open("profile") }
                MenuRow(Icons.Filled.Settings, "Ayarlar", "Dil, valyuta və bildirişlər") { open("settings") }
                MenuRow(Icons.Filled.SupportAgent, "Dəstək", "NORDELLA ilə əlaqə") { open("support") }
                MenuRow(Icons.AutoMirrored.Filled.Logout, "Çıxış", null, color = Brand.danger) {
                    // launch returns at once, so onBack below runs without waiting for logout to
                    // complete.
                    scope.launch { vm.logout() }
                    onBack()
                }
            }
        }
    }
}
