package com.lordania.map.ui

/**
 * On success stores the challenge id and masked target and drops any earlier error. Busy is only
 * cleared here, never set.
 */
suspend fun requestAccountDeletionCode(
    vm: AppViewModel,
    challenge: androidx.compose.runtime.MutableState<String?>,
    maskedTarget: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>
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
