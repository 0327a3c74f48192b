package com.lordania.map.ui

import androidx.compose.runtime.MutableState
import com.lordania.map.data.DeviceSession

/**
 * Signs out all other devices from [DevicesCard], reports the outcome and
 * reloads the device list afterwards.
 */
internal suspend fun devicesCardSignOutOthers(
    model: AppViewModel,
    info: MutableState<String?>,
    error: MutableState<String?>,
    list: MutableState<List<DeviceSession>?>,
) {
    try {
        model.api.signOutOthers()
        info.value = "Digər cihazlardan çıxış edildi."
        // The old error is cleared only after the call succeeds. On failure, the earlier info text
        // is left unchanged.
        error.value = null
    } catch (e: Throwable) {
        error.value = e.message
    }
    loadDevices(model, list, error)
}
