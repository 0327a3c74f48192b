/*
 * Draws PasswordCard as a lazy-list item, passing the view model and the current profile's email,
 * which is read again on each recomposition.
 */
package com.lordania.map.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lordania.map.data.Profile

internal class PasswordCardItem(
    private val vm: AppViewModel,
    private val profile: MutableState<Profile?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
                                // Null is passed while no profile is loaded.
                                PasswordCard(vm, profile.value?.email)
    }
}
