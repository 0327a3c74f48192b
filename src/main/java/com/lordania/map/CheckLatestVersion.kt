/*
 * Asks the server for the latest app version and stores it, along with whether it beats the
 * installed build, in two Compose states. The effect wrapper turns the check into a block that a
 * launched effect can run.
 */
package com.lordania.map

import androidx.compose.runtime.MutableState
import com.lordania.map.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

/** An update is offered when the server reports a version newer than BuildConfig.VERSION_CODE. */
internal suspend fun checkLatestVersion(
    vm: AppViewModel, latestVersion: MutableState<Int>, updateAvailable: MutableState<Boolean>
) {
    val srv = vm.api.latestAppVersion()
    // A null reply stores 0 and leaves no update flagged.
    latestVersion.value = srv ?: 0
    updateAvailable.value = srv != null && srv > BuildConfig.VERSION_CODE
}

internal fun checkLatestVersionEffect(vm: AppViewModel, latestVersion: MutableState<Int>, updateAvailable: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = { checkLatestVersion(vm, latestVersion, updateAvailable) }
