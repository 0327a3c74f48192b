/*
 * Reports visits to the server while the given lifecycle is started: one view visit, then up to
 * sixty follow-up pings a minute apart.
 */
package com.lordania.map

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.lordania.map.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun observeVisits(
    appLifecycle: LifecycleOwner, vm: AppViewModel, visitClient: String
) {
    // repeatOnLifecycle cancels the block when the lifecycle leaves STARTED and reruns it from the
    // top on each return, sending a fresh view visit each time.
    appLifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        vm.api.visit(view = true, visitClient)
        // 60 pings × 60,000 ms means pings stop after one hour until the next restart.
        repeat(60) {
            delay(60_000)
            vm.api.visit(view = false, visitClient)
        }
    }
}

internal fun observeVisitsEffect(owner: LifecycleOwner, vm: AppViewModel, visitClient: String): suspend CoroutineScope.() -> Unit = { observeVisits(owner, vm, visitClient) }
