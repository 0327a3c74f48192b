/*
 * Draws a lazy-list item's text in the brand's danger color.
 */
package com.lordania.map.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lordania.map.ui.theme.Brand

@Composable
fun LazyItemScope.SettingsDangerItem(text: String) {
    // Only the color is overridden; font and size come from the current text style.
    Text(text, color = Brand.danger)
}
