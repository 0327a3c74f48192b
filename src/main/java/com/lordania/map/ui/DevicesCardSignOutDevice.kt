package com.lordania.map.ui

import androidx.compose.runtime.MutableState
import com.lordania.map.data.DeviceSession

/**
 * Per-device sign-out from [DevicesCard]: signs the given device out, shows a
 * failure as the error and reloads the device list either way.
 */
internal suspend fun devicesCardSignOutDevice(
    model: AppViewModel,
    session: DeviceSession,
    error: MutableState<String?>,
    list: MutableState<List<DeviceSession>?>,
) {
    try {
        model.api.signOutDevice(session.id)
    } catch (e: Throwable) {
        // Every Throwable is caught here, and a null message clears the shown error instead of
        // setting one.
        error.value = e.message
    }
    loadDevices(model, list, error)
}
