/*
 * Shows the shared price range's bounds as bold money labels above a range slider spanning 0 to
 * maxPrice. Each drag is written straight into priceRange, which also drives the labels, so the
 * labels and the thumbs stay in step.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.lordania.map.ui.theme.Brand

/** Endpoints + slider for the price-range filter. */
internal class PriceRangeRow(
    private val maxPrice: Float,
    private val priceRange: MutableState<ClosedFloatingPointRange<Float>>,
) {
    @Composable
    operator fun invoke() {
        val range by priceRange
        Row(verticalAlignment = Alignment.Top) {
            // The start label takes weight 1, so it fills the row and pushes the end label to the
            // right edge.
            Text(
                money(range.start.toDouble()),
                color = Brand.primaryDark,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            val end = range.endInclusive
            // A "+" marks that the upper end sits at the maximum price.
            Text(
                money(end.toDouble()) + if (end >= maxPrice) "+" else "",
                color = Brand.primaryDark,
                fontWeight = FontWeight.Bold,
            )
        }
        // The track starts at 0, not at the cheapest result, and ends at maxPrice, where the end
        // label gains its plus sign.
        RangeSlider(
            value = range,
            onValueChange = { priceRange.value = it },
            valueRange = 0f..maxPrice,
            colors = SliderDefaults.colors(thumbColor = Brand.primary, activeTrackColor = Brand.primary, inactiveTrackColor = Brand.soft),
        )
    }
}
