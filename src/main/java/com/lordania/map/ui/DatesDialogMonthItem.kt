/*
 * Builds a date-range picker dialog with quick-range chips, a scrolling list of month grids and a
 * confirm button. Two Compose states, start and end, are seeded once from vm.filter and shared by
 * every part. Chips write both dates, grid taps go through pickDate, and the label and button read
 * the states back. Nothing reaches the view model until the button is pressed, so dismissing the
 * dialog drops the picks.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lordania.map.data.I18n
import com.lordania.map.ui.theme.Brand
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * Renders the month at list position index, counting from today's month, and routes day taps
 * through pickDate to the shared states.
 */
private class DatesDialogMonthItem(
    private val today: LocalDate,
    private val startState: MutableState<LocalDate?>,
    private val endState: MutableState<LocalDate?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index 0 is today's month; with today in November, index 3 gives February of the next
        // year, because YearMonth rolls the year over.
        val month = YearMonth.from(today).plusMonths(index.toLong())
        MonthGrid(
            month = month,
            today = today,
            start = startState.value,
            end = endState.value
        ) { day -> pickDate(startState, endState, day) }
    }
}

/**
 * Check-in and check-out over the coming twelve months, with quick ranges on top. Confirming writes
 * both dates into vm.filter (which searches again) before onDismiss runs, so the caller already
 * finds them there.
 */
@Composable
fun DatesDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    // Remembered once, so a dialog left open past midnight keeps the same today for the quick
    // ranges and the past-day lock.
    val today = remember { LocalDate.now() }
    // Seeded from the current filter and kept local; vm.filter is written only by the confirm
    // button.
    val startState = remember { mutableStateOf(vm.filter.checkIn) }
    val endState = remember { mutableStateOf(vm.filter.checkOut) }
    val quick = remember(today) {
        // nextOrSame keeps a Friday as it is. On a Friday the weekend range starts today; on a
        // Wednesday it starts two days later and runs from Friday to Sunday, two nights.
        val friday = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY))
        listOf(
            "Bu gecə" to (today to today.plusDays(1)),
            "Sabah" to (today.plusDays(1) to today.plusDays(2)),
            "Həftə sonu" to (friday to friday.plusDays(2)),
            "Bir həftə" to (today to today.plusDays(7)),
        )
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.94f).fillMaxHeight(0.85f), shape = RoundedCornerShape(24.dp), color = Brand.primaryDark) {
            Column(Modifier.padding(16.dp)) {
                Text("Tarixləri seçin", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keys come from the labels, and lazy lists require keys to be unique; the
                    // four labels here differ.
                    items(quick.size, DatesDialogItemsKey({ it.first }, quick), DatesDialogItemsContentType(DatesDialogItemsNullContentType, quick)) { i ->
                        DatesDialogItemContent(quick, startState, endState)(this, i)
                    }
                }
                LazyColumn(Modifier.weight(1f).padding(vertical = 8.dp)) {
                    items(12) { i -> DatesDialogMonthItem(today, startState, endState)(this, i) }
                }
                val start = startState.value
                val end = endState.value
                // Counts nights as calendar days between the dates: check-in on the 5th and
                // check-out on the 8th give 3. pickDate only sets an end after the start, so a
                // full range gives at least 1. While a date is missing the 0 is never shown,
                // because the label asks for that date instead.
                val nights = if (start != null && end != null) ChronoUnit.DAYS.between(start, end).toInt() else 0
                Button(
                    onClick = { vm.update { it.copy(checkIn = start, checkOut = end) }; onDismiss() },
                    enabled = start != null && end != null,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand.gold, contentColor = Brand.primaryDark),
                ) { DatesDialogConfirmLabel(nights, startState, endState)(this) }
            }
        }
    }
}

/**
 * One month as weeks from Monday. Days before today cannot be picked; start and end are filled and
 * the nights between them tinted.
 */
@Composable
private fun MonthGrid(month: YearMonth, today: LocalDate, start: LocalDate?, end: LocalDate?, onPick: (LocalDate) -> Unit) {
    Column(Modifier.padding(vertical = 8.dp)) {
        Text(month.format(DateTimeFormatter.ofPattern("LLLL yyyy", I18n.locale)), color = Color.White, fontWeight = FontWeight.Bold)
        Row(Modifier.padding(vertical = 4.dp)) {
            DayOfWeek.entries.forEach { Text(it.getDisplayName(TextStyle.SHORT_STANDALONE, I18n.locale), Modifier.weight(1f), color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp, textAlign = TextAlign.Center) }
        }
        // Blanks before the 1st put it under its weekday.
        val days = List(month.atDay(1).dayOfWeek.value - 1) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
        // Weeks are chunks of seven cells. A 31-day month starting on a Sunday has 6 blanks plus
        // 31 days, 37 cells, so it shows five full weeks and a last week of two.
        days.chunked(7).forEach { week ->
            Row {
                week.forEach { day ->
                    val edge = day != null && (day == start || day == end)
                    // Strictly between: the check-in and check-out days are left out here and
                    // drawn as edges instead; with no end set, nothing is tinted.
                    val between = day != null && start != null && end != null && day > start && day < end
                    // Taps are enabled only for real days from today on. So onPick never receives
                    // a blank cell, and past days stay dimmed and cannot be tapped.
                    Text(
                        day?.dayOfMonth?.toString() ?: "",
                        Modifier.weight(1f).padding(2.dp).clip(RoundedCornerShape(10.dp))
                            .background(if (edge) Brand.gold else if (between) Color.White.copy(alpha = 0.15f) else Color.Transparent)
                            .clickable(enabled = day != null && day >= today) { onPick(day!!) }
                            .padding(vertical = 8.dp),
                        color = if (edge) Brand.primaryDark else if (day != null && day < today) Color.White.copy(alpha = 0.3f) else Color.White,
                        fontWeight = if (edge) FontWeight.Bold else null,
                        textAlign = TextAlign.Center,
                    )
                }
                // Fills a short last week with equal-weight spacers so its days stay under the
                // right weekday columns; the 37-cell example above gets five spacers.
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** A first pick, a pick after a full range, or a day not after the start begins anew; else it ends the range. */
private fun pickDate(startState: MutableState<LocalDate?>, endState: MutableState<LocalDate?>, day: LocalDate) {
    val start = startState.value
    // Take start on the 5th with no end: tapping the 8th sets the end, while tapping the 5th or
    // the 3rd restarts at that day. So a zero-night range never forms, and any tap after a full
    // range restarts as well.
    if (start == null || endState.value != null || !day.isAfter(start)) {
        startState.value = day
        endState.value = null
    } else {
        endState.value = day
    }
}
