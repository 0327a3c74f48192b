/*
 * Renders a form for opening a support ticket, bound to caller-owned MutableState holders for
 * subject, category, booking code and message text. Submitting calls openTicket on the view
 * model's API inside the caller's coroutine scope, sets the shared busy flag for the duration,
 * passes the result to open on success and stores the exception message in error on failure. The
 * back button only sets writing to false.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Help
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.lordania.map.R
import com.lordania.map.data.CabinetParse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SupportListFormContent(
    needsBooking: Boolean,
    subject: MutableState<String>,
    category: MutableState<String>,
    bookingCode: MutableState<String>,
    text: MutableState<String>,
    scope: CoroutineScope,
    model: AppViewModel,
    open: (String) -> Unit,
    writing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Column(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp)) {
        // Each edit keeps only the first 150 characters, so pasted longer text is cut silently.
        OutlinedTextField(subject.value, { subject.value = it.take(150) }, Modifier.fillMaxWidth(), singleLine = true, label = { Icon(Icons.Default.Help, null) })
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip shows as selected when its id equals category.value, and tapping it replaces
            // the value with that id.
            CabinetParse.supportCategories.forEach { (id, label) -> FilterChip(category.value == id, { category.value = id }, { Text(label) }) }
        }
        // Shown only when needsBooking is true and limited to 20 characters; otherwise the code is
        // neither required nor sent.
        if (needsBooking) OutlinedTextField(
            bookingCode.value, { bookingCode.value = it.take(20) }, Modifier.fillMaxWidth(),
            singleLine = true, label = { Icon(Icons.Default.ConfirmationNumber, null) }
        )
        // Capped at 4000 characters per edit.
        OutlinedTextField(
            text.value, { text.value = it.take(4000) }, Modifier.fillMaxWidth(), minLines = 4,
            label = { Icon(Icons.Default.Edit, null) }
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TextButton({ writing.value = false }) { Icon(Icons.Default.ArrowBack, "Geri") }
            Button(
                {
                    // Set before launching so the button disables at once, blocking a second
                    // submit while the request runs.
                    busy.value = true
                    scope.launch {
                        // Null is sent for the booking code when it is not needed, and runCatching
                        // turns any thrown exception into the failure branch.
                        runCatching { model.api.openTicket(subject.value, category.value, text.value, if (needsBooking) bookingCode.value else null) }
                            .onSuccess(open).onFailure { error.value = it.message }
                        // Because failures are caught above, busy is cleared after either outcome.
                        busy.value = false
                    }
                },
                enabled = !busy.value && subject.value.isNotBlank() && text.value.isNotBlank() && (!needsBooking || bookingCode.value.isNotBlank())
            ) { Icon(Icons.Default.Check, "Göndər") }
        }
    }
}
