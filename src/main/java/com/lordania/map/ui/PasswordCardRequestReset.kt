package com.lordania.map.ui

import androidx.compose.runtime.MutableState

/**
 * Asks the server to send a password reset link to [email] from [PasswordCard].
 * A missing address surfaces as an error; the busy flag is cleared when done.
 */
internal suspend fun passwordCardRequestReset(
    model: AppViewModel,
    email: String?,
    info: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // A null email throws NullPointerException here. The catch below turns it into the shown
        // error.
        model.api.requestPasswordReset(email!!)
        info.value = "Şifrəni bərpa etmək üçün keçid e-poçtunuza göndərildi."
        error.value = null
    } catch (e: Throwable) {
        error.value = e.message
            ?: "Xəta"
        info.value = null
    }
    busy.value = false
}
