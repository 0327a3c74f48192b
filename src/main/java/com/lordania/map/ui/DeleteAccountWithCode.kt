package com.lordania.map.ui

suspend fun deleteAccountWithCode(
    vm: AppViewModel,
    challenge: androidx.compose.runtime.MutableState<String?>,
    code: androidx.compose.runtime.MutableState<String>,
    onDeleted: () -> Unit,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>
) {
    runCatching {
        // The !! throws when no challenge exists, and runCatching reports that as an error
        // message.
        vm.api.deleteAccount(challenge.value!!, code.value)
    }
        .onSuccess { 
            // Local account state is dropped before onDeleted runs.
            vm.forgetAccount()
            onDeleted() 
        }
        .onFailure { error.value = it.message }
    busy.value = false
}
