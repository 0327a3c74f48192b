/*
 * Shows three quick-toggle chips bound to the shared SearchFilter: a new-only switch and two
 * minimum-rating presets, 4.5 and 4.0. The presets share the single minRating field, so selecting
 * one replaces the other. Badge counts come from the current results and are recomputed only when
 * that list changes.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import com.lordania.map.data.Property
import com.lordania.map.data.SearchFilter

/** FlowRow of New / Top Rated / 4★+ quick toggles. */
@OptIn(ExperimentalLayoutApi::class)
internal class FilterChipsRow(
    private val start: SearchFilter,
    private val state: MutableState<SearchFilter>,
    private val results: List<Property>,
) {
    @Composable
    operator fun invoke() {
        var f by state
        // A null rating counts as 0.0, so unrated properties never count toward either preset.
        val top = remember(results) { results.count { (it.rating ?: 0.0) >= 4.5 } }
        val fourPlus = remember(results) { results.count { (it.rating ?: 0.0) >= 4.0 } }
        val fresh = remember(results) {
            // New places are the ones the server marks as new.
            results.count { it.isNew }
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The count shows only while newOnly differs from the starting filter. For example,
            // with start.newOnly false, it appears once the chip is switched on.
            Choice(f.newOnly, "Yeni Açılanlar", if (f.newOnly != start.newOnly) fresh else null, onClick = {
                f = f.copy(newOnly = !f.newOnly)
            })
            // The count hides once this preset is active, and tapping it again clears minRating to
            // null rather than to the other preset.
            Choice(f.minRating == 4.5, "Çox Bəyənilən", if (f.minRating != 4.5) top else null, onClick = {
                f = f.copy(minRating = if (f.minRating == 4.5) null else 4.5)
            })
            Choice(f.minRating == 4.0, "⭐ 4+", if (f.minRating != 4.0) fourPlus else null, onClick = {
                f = f.copy(minRating = if (f.minRating == 4.0) null else 4.0)
            })
        }
    }
}
