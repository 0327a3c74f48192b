package com.lordania.map

import androidx.compose.runtime.MutableState
import com.lordania.map.ui.AppViewModel

/** An update is offered when the server reports a version newer than 6. */
internal suspend fun checkLatestVersion(
    vm: AppViewModel, latestVersion: MutableState<Int>, updateAvailable: MutableState<Boolean>
) {
    val srv = vm.api.latestAppVersion()
    // A null reply is stored as 0 and never offers an update.
    latestVersion.value = srv ?: 0
    updateAvailable.value = srv != null && srv > 6
}
