/*
 * Renders four single-select pills that set minRating on the shared filter: an unset option and
 * thresholds 7, 8 and 9. Every pill except the unset one shows how many results rate at or above
 * its threshold. Unrated results count as 0.0.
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

/** Minimum guest-rating pills (any / 7+ / 8+ / 9+). */
@OptIn(ExperimentalLayoutApi::class)
internal class RatingFilterRow(
    private val state: MutableState<SearchFilter>,
    private val results: List<Property>,
) {
    @Composable
    operator fun invoke() {
        var f by state
        val ratings = listOf(null to "Hamısı", 7.0 to "Yaxşı 7+", 8.0 to "Çox yaxşı 8+", 9.0 to "Əla 9+")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ratings.forEach { (rating, label) ->
                val count = rating?.let { r ->
                    val predicate = remember(r) { { p: Property -> (p.rating ?: 0.0) >= r } }
                    // The predicate is remembered per threshold, but this call is not wrapped in
                    // remember, so it runs again on each recomposition.
                    results.countResults(predicate)
                }
                // Because minRating is replaced outright, picking any pill here also clears a 4.0
                // or 4.5 quick preset.
                Choice(f.minRating == rating, label, count, onClick = { f = f.copy(minRating = rating) })
            }
        }
    }
}
