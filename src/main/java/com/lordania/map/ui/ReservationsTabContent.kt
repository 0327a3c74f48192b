/*
 * Draws one filter chip for a given tab index, labelled with the tab's name and its reservation
 * count. Tapping writes the index into the shared tab state, and a chip is shown selected when
 * that state equals its own index.
 */
package com.lordania.map.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color

import com.lordania.map.data.Reservation
import com.lordania.map.ui.theme.Brand

internal class ReservationsTabContent(
  private val tab: MutableIntState,
  private val grouped: Map<String, List<Reservation>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry found by index splits into a key into grouped and a display label.
        val (key, label) = tabs[index]
        FilterChip(
          selected = tab.intValue == index,
          onClick = { tab.intValue = index },
          label = { Text("$label (${grouped[key]?.size ?: 0})") },
          colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = Brand.primary,
            selectedLabelColor = Color.White,
          ),
        )
    }
}
