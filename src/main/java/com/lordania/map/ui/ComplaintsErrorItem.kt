package com.lordania.map.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lordania.map.ui.theme.Brand

/**
 * Lazy-list item content that shows the complaints list's error in the brand danger color.
 */
internal class ComplaintsErrorItem(val text: String) {
    @Composable
    operator fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope) {
        Text(text, color = Brand.danger)

    }
}
