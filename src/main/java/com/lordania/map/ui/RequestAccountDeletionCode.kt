package com.lordania.map.ui

/**
 * On success stores the challenge id and masked target and drops any earlier error. Busy is only
 * cleared here, never set.
 */
suspend fun requestAccountDeletionCode(
    vm: AppViewModel,
    challengeDelegate: androidx.compose.runtime.MutableState<String?>,
    maskedDelegate: androidx.compose.runtime.MutableState<String>,
    errorDelegate: androidx.compose.runtime.MutableState<String?>,
    busyDelegate: androidx.compose.runtime.MutableState<Boolean>
) {
    runCatching { vm.api.accountDeletionCode() }
        .onSuccess { (challengeId, masked) ->
            challengeDelegate.value = challengeId
            maskedDelegate.value = masked
            errorDelegate.value = null
        }
        .onFailure { errorDelegate.value = it.message }
    busyDelegate.value = false
}
