package com.lordania.map.ui

import androidx.compose.runtime.MutableState

/**
 * Changes the current user's own password from [PasswordCard]. The password
 * fields are cleared on success; the busy flag is cleared when done.
 */
internal suspend fun passwordCardChangePassword(
    model: AppViewModel,
    current: MutableState<String>,
    next: MutableState<String>,
    info: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        model.api.changePassword(current.value, next.value)
        info.value = "Şifrəniz yeniləndi."
        error.value = null
        // The fields are cleared only on success, so a failed attempt keeps what the user typed.
        current.value = ""
        next.value = ""
    } catch (e: Throwable) {
        error.value = e.message
        info.value = null
    }
    // This is always reached because every Throwable is caught above.
    busy.value = false
}
