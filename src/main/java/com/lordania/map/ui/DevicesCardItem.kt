/*
 * Wraps DevicesCard as a callable lazy-list item that draws it for the held view model.
 */
package com.lordania.map.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DevicesCardItem(
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
                                DevicesCard(vm)
    }
}
