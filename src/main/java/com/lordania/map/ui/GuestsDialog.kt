/*
 * Edits the search filter's adult and child counts in a dialog. The dialog keeps its own copies of
 * both counts, seeded from vm.filter when it first composes, so changes stay local until confirm
 * passes them to vm.update and closes it; dismissing drops them. guestsText builds the pill label
 * from the same two fields.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lordania.map.data.SearchFilter
import com.lordania.map.ui.theme.Brand

/** The guests pill: "2 qonaq", or "2 böyük · 1 uşaq" when children come along. */
fun guestsText(f: SearchFilter): String =
    if (f.children > 0) "${f.guests} böyük · ${f.children} uşaq" else "${f.guests} qonaq"

/** Adults (at least one) and children; applying writes both into the filter, which searches again. */
@Composable
fun GuestsDialog(vm: AppViewModel, onDismiss: () -> Unit) {
    // remember has no key, so a filter change while the dialog is open does not reseed these
    // counts.
    var adults by remember { mutableIntStateOf(vm.filter.guests) }
    var children by remember { mutableIntStateOf(vm.filter.children) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Qonaqlar", color = Brand.primaryDark, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A minimum of 1 disables the minus button at one adult; children stop at 0.
                GuestCounter("Böyüklər", adults, 1) { adults = it }
                GuestCounter("Uşaqlar", children, 0) { children = it }
            }
        },
        confirmButton = {
            TextButton(onClick = { vm.update { it.copy(guests = adults, children = children) }; onDismiss() }) { Text("Tətbiq et") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Ləğv et") } },
    )
}

/**
 * Holds no state: it reports value − 1 or value + 1 through onChange and shows whatever value the
 * caller passes back. Only the lower bound is enforced, by disabling minus at value == min; plus
 * has no limit. For example, value 2 with min 1 sends onChange(1) on minus, after which minus
 * turns off.
 */
@Composable
private fun GuestCounter(label: String, value: Int, min: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Brand.primaryDark, fontWeight = FontWeight.SemiBold)
        IconButton(onClick = { onChange(value - 1) }, enabled = value > min) { Icon(Icons.Filled.Remove, "$label −") }
        Text("$value", fontWeight = FontWeight.Bold)
        IconButton(onClick = { onChange(value + 1) }) { Icon(Icons.Filled.Add, "$label +") }
    }
}
