/*
 * Wraps a fixed error message as a lazy list item, drawn in the brand danger colour with 16 dp
 * padding on every side.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lordania.map.ui.theme.Brand

internal class ReservationsErrorText(private val text: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(text, Modifier.padding(16.dp), color = Brand.danger)
    }
}
