package com.lordania.map.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.YearMonth

private class DatesDialogMonthItem(
    private val today: LocalDate,
    private val startState: MutableState<LocalDate?>,
    private val endState: MutableState<LocalDate?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index 0 is today's month, and each later index adds one month. From March, index 13
        // gives April of the next year.
        val month = YearMonth.from(today).plusMonths(index.toLong())
        val start = startState.value
        val end = endState.value
        MonthGrid(
            month = month,
            today = today,
            start = start,
            end = end
        ) { day -> pickDate(startState, endState, day) }
    }
}
