/*
 * Logs the user out by delegating directly to the view model.
 */
package com.lordania.map.ui

fun logoutAccount(vm: AppViewModel) {
    vm.logout()
}
