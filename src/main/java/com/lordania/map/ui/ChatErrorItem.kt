/*
 * Shows the current error message as muted text, or a fixed placeholder prompt while error holds
 * null.
 */
package com.lordania.map.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lordania.map.ui.theme.Brand

class ChatErrorItem(
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reads error.value here, so the text recomposes when that state changes.
        Text(
            error.value ?: "Hələ mesaj yoxdur. Sualınızı yazın — obyekt burada cavab verəcək.",
            color = Brand.muted,
        )
    }
}
