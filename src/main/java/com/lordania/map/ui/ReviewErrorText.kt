/*
 * Shows an error message in the brand danger colour as a composable drawn inside a lazy list item.
 */
package com.lordania.map.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lordania.map.ui.theme.Brand

internal class ReviewErrorText(private val text: String) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(text, color = Brand.danger)
    }
}
