/*
 * Sends the stored challenge and the entered code to delete the account, then forgets the account
 * locally and calls onDeleted, or records the failure.
 */
package com.lordania.map.ui

import androidx.compose.runtime.MutableState

suspend fun deleteAccountWithCode(
    vm: AppViewModel,
    challenge: MutableState<String?>,
    code: MutableState<String>,
    onDeleted: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    runCatching {
        // A null challenge throws here and is caught as an ordinary failure.
        vm.api.deleteAccount(challenge.value!!, code.value)
    }
        .onSuccess { 
            vm.forgetAccount()
            onDeleted() 
        }
        .onFailure { error.value = it.message }
    busy.value = false
}
