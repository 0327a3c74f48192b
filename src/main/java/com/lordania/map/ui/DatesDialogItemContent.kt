/*
 * Draws one quick-range chip of the dates dialog. A tap writes the chip's range into the start and
 * end states that the calendar also reads, so the highlight moves at once.
 */
package com.lordania.map.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

internal class DatesDialogItemContent(
    private val items: List<Pair<String, Pair<LocalDate, LocalDate>>>,
    private val startState: MutableState<LocalDate?>,
    private val endState: MutableState<LocalDate?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item is a label paired with a check-in and check-out date; index comes from the
        // LazyRow and must be below items.size.
        val (label, range) = items[index]
        Text(
            label,
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, Color.White.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
                .clickable {
                    // Both dates are set together, so the range is complete. Because pickDate
                    // restarts whenever an end is set, the next calendar tap begins a new range.
                    startState.value = range.first
                    endState.value = range.second
                }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
