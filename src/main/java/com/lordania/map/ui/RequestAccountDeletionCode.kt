/*
 * Requests an account deletion code and keeps the returned challenge id and masked destination for
 * deleteAccountWithCode, or else the failure message; busy is cleared afterwards.
 */
package com.lordania.map.ui

import androidx.compose.runtime.MutableState

suspend fun requestAccountDeletionCode(
    vm: AppViewModel,
    challenge: MutableState<String?>,
    maskedTarget: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    runCatching { vm.api.accountDeletionCode() }
        .onSuccess { (challengeId, masked) ->
            challenge.value = challengeId
            maskedTarget.value = masked
            error.value = null
        }
        .onFailure { error.value = it.message }
    busy.value = false
}
