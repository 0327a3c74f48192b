package com.lordania.map.ui

suspend fun deleteAccountWithCode(
    vm: AppViewModel,
    challengeDelegate: androidx.compose.runtime.MutableState<String?>,
    codeDelegate: androidx.compose.runtime.MutableState<String>,
    onDeleted: () -> Unit,
    errorDelegate: androidx.compose.runtime.MutableState<String?>,
    busyDelegate: androidx.compose.runtime.MutableState<Boolean>
) {
    runCatching {
        // The !! throws when no challenge exists, and runCatching reports that as an error
        // message.
        vm.api.deleteAccount(challengeDelegate.value!!, codeDelegate.value)
    }
        .onSuccess { 
            // Local account state is dropped before onDeleted runs.
            vm.forgetAccount()
            onDeleted() 
        }
        .onFailure { errorDelegate.value = it.message }
    busyDelegate.value = false
}
