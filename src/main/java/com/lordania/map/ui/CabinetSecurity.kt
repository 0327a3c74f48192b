/*
 * Compose pieces for an account security screen: a birth date field that changes only through a
 * date picker dialog, a card for changing or resetting the password, and a card that lists active
 * device sessions and can sign them out. Each card keeps its own remembered MutableState holders.
 * It reads them through delegated properties for display and passes the holders themselves to
 * helpers launched in a composition-scoped coroutine. The devices card loads once when it first
 * enters composition. Device labels and icons come from substring checks on each session's
 * user-agent string.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Button
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lordania.map.data.DeviceSession
import com.lordania.map.data.I18n
import com.lordania.map.ui.theme.Brand

import kotlinx.coroutines.launch

/**
 * The value is expected as an ISO yyyy-MM-dd string. The field is readOnly and its onValueChange
 * ignores input, so only the dialog's confirm button can call onChange.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun BirthDateField(value: String, onChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value, onValueChange = {}, modifier = Modifier.fillMaxWidth(),
        readOnly = true, label = { Text("Doğum tarixi") },
        trailingIcon = { IconButton(onClick = { open = true }) { Text("📅") } },
        singleLine = true,
    )
    if (open) {
        // A blank or malformed value parses to null, so the picker opens with nothing selected. A
        // valid date becomes UTC midnight in epoch millis, e.g. "1990-05-17" is 7441 days after
        // 1970-01-01, giving 642902400000.
        val initial = runCatching { java.time.LocalDate.parse(value) }.getOrNull()
            ?.atStartOfDay(java.time.ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
        // This state is remembered only while the dialog is shown, so each opening builds it again
        // from the current value. The upper year comes from the device clock.
        val state = rememberDatePickerState(initialSelectedDateMillis = initial,
            yearRange = 1900..java.time.LocalDate.now().year)
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        // Converting back through UTC returns the same calendar day that went in,
                        // whatever the device time zone. toString gives the ISO form that the
                        // parse above accepts. With no selection, confirm only closes the dialog.
                        onChange(java.time.Instant.ofEpochMilli(it).atZone(java.time.ZoneOffset.UTC).toLocalDate().toString())
                    }
                    open = false
                }) { Text("Seç") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("Ləğv et") } },
        ) { androidx.compose.material3.DatePicker(state = state) }
    }
}

/**
 * Each state has a holder (the S name) for the helpers and a delegated variable for reading and
 * writing in the UI.
 */
@Composable
fun PasswordCard(vm: AppViewModel, email: String?) {
    val scope = rememberCoroutineScope()
    val currentS = remember { mutableStateOf("") }; var current by currentS
    val nextS = remember { mutableStateOf("") }; var next by nextS
    val busyS = remember { mutableStateOf(false) }; var busy by busyS
    val infoS = remember { mutableStateOf<String?>(null) }; val info by infoS
    val errorS = remember { mutableStateOf<String?>(null) }; val error by errorS

    PremiumCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Şifrəni dəyiş", fontWeight = FontWeight.ExtraBold, color = Brand.primaryDark)
            // Input is cut to 128 characters, so a longer paste is truncated rather than rejected.
            OutlinedTextField(current, { current = it.take(128) }, Modifier.fillMaxWidth(),
                label = { Text("Cari şifrə") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
            OutlinedTextField(next, { next = it.take(128) }, Modifier.fillMaxWidth(),
                label = { Text("Yeni şifrə (min 8 simvol)") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
            Text("Şifrəni dəyişəndə digər bütün cihazlardan çıxış edilir.",
                fontSize = 12.sp, color = Brand.muted)
            info?.let { Text(it, color = Brand.success, fontSize = 13.sp) }
            error?.let { Text(it, color = Brand.danger, fontSize = 13.sp) }
            // busy is set before the coroutine starts, so the next recomposition disables both
            // buttons. The button also needs a non-empty current password and a new one of at
            // least 8 characters; a 7-character new password keeps it disabled.
            Button(
                onClick = {
                    busy = true
                    scope.launch { passwordCardChangePassword(vm, currentS, nextS, infoS, errorS, busyS) }
                },
                modifier = Modifier.fillMaxWidth(), enabled = !busy && current.isNotEmpty() && next.length >= 8,
            ) { Text("Şifrəni yenilə", fontWeight = FontWeight.Bold) }
            // Shares the busy flag with the change button, so either action disables both. It is
            // enabled only for a non-null, non-blank email.
            OutlinedButton(
                onClick = {
                    busy = true
                    scope.launch {
                        passwordCardRequestReset(vm, email, infoS, errorS, busyS)
                    }
                },
                modifier = Modifier.fillMaxWidth(), enabled = !busy && !email.isNullOrBlank(),
            ) { Text("Şifrəni unutdum") }
            Text("Şifrəniz yoxdursa (e-poçt kodu ilə daxil olmusunuzsa), «Şifrəni unutdum» ilə yeni şifrə təyin edin.",
                fontSize = 12.sp, color = Brand.muted)
        }
    }
}

/**
 * A null list means nothing has loaded yet. The list and error holders are shared with the
 * sign-out helpers.
 */
@Composable
fun DevicesCard(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    val listS = remember { mutableStateOf<List<DeviceSession>?>(null) }; var list by listS
    val errorS = remember { mutableStateOf<String?>(null) }; var error by errorS
    val infoS = remember { mutableStateOf<String?>(null) }; val info by infoS

    // On failure the previous list stays and the exception message is shown. If the first load
    // fails with a null message, both values stay null and the loading line remains.
    suspend fun load() {
        runCatching { vm.api.devices() }
            .onSuccess { list = it; error = null }
            .onFailure { error = it.message }
    }

    // The Unit key runs the load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { load() }

    PremiumCard {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Aktiv cihazlar", fontWeight = FontWeight.ExtraBold, color = Brand.primaryDark)
            if (list == null && error == null) {
                Text("Yüklənir…", color = Brand.muted)
            }
            // Before the first load, null is treated as an empty list.
            for (session in list ?: emptyList()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The checks ignore case. A null user-agent makes every check false, which
                    // gives the computer icon.
                    val mobile = session.userAgent?.contains("Android", ignoreCase = true) == true ||
                        session.userAgent?.contains("iPhone", ignoreCase = true) == true ||
                        session.userAgent?.contains("okhttp", ignoreCase = true) == true
                    Icon(
                        if (mobile) Icons.Filled.PhoneAndroid else Icons.Filled.Computer, null,
                        Modifier.size(22.dp), tint = Brand.primary,
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        // The current session gets a translated suffix after its label.
                        Text(
                            deviceName(session.userAgent) + (if (session.current) " · " + I18n.t("Bu cihaz") else ""),
                            fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = Brand.text,
                        )
                        // A missing IP or last-seen time is dropped. When both are missing, the
                        // line is empty.
                        Text(
                            listOfNotNull(session.ip, session.lastSeenAt?.let { stamp(it) }).joinToString(" · "),
                            color = Brand.muted, fontSize = 12.sp,
                        )
                    }
                    // The current session has no sign-out button; only other sessions can be
                    // signed out from here.
                    if (!session.current) {
                        TextButton(onClick = {
                            scope.launch {
                                devicesCardSignOutDevice(vm, session, errorS, listS)
                            }
                        }) { Text("Çıxış") }
                    }
                }
            }
            info?.let { Text(it, color = Brand.success, fontSize = 13.sp) }
            error?.let { Text(it, color = Brand.danger, fontSize = 13.sp) }
            // Enabled only when at least one session is not current. For example, three sessions
            // with one current give a count of 2, so the button is enabled. A null list counts as
            // 0.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        devicesCardSignOutOthers(vm, infoS, errorS, listS)
                    }
                },
                modifier = Modifier.fillMaxWidth(), enabled = (list?.count { !it.current } ?: 0) > 0,
            ) { Text("Digər cihazlardan çıxış") }
        }
    }
}

// The card's load() for the sign-out pieces: the previous list is kept on failure.
internal suspend fun loadDevices(vm: AppViewModel, list: MutableState<List<DeviceSession>?>, error: MutableState<String?>) {
    // Success also clears any earlier error, so a stale message disappears after a reload.
    runCatching { vm.api.devices() }
        .onSuccess { list.value = it; error.value = null }
        .onFailure { error.value = it.message }
}

// Short label such as "Chrome · Windows" built from a user-agent string.
private fun deviceName(ua: String?): String {
    // Null or blank input gets a fixed label and skips all token checks.
    if (ua.isNullOrBlank()) return "Naməlum cihaz"
    // The okhttp match ignores case, but the TalaMap prefix must match exactly.
    if (ua.contains("okhttp", ignoreCase = true) || ua.startsWith("TalaMap")) return "TalaMap"
    // When a string holds several tokens, the first matching branch wins. A string with both
    // "Edg/" and "Chrome/" yields Edge, and one with "Chrome/" and "Safari/" yields Chrome. These
    // checks are case-sensitive.
    val browser = when {
        "Edg/" in ua -> "Edge"
        "OPR/" in ua -> "Opera"
        "Chrome/" in ua -> "Chrome"
        "Firefox/" in ua -> "Firefox"
        "Safari/" in ua -> "Safari"
        else -> "Brauzer"
    }
    // Order matters here too: a string with "Android" and "Linux" yields Android, and one with
    // "iPhone" and "Mac OS" yields iOS.
    val os = when {
        "Android" in ua -> "Android"
        "iPhone" in ua || "iPad" in ua -> "iOS"
        "Windows" in ua -> "Windows"
        "Mac OS" in ua -> "macOS"
        "Linux" in ua -> "Linux"
        else -> null
    }
    // browser is never null, so the label always has it. When no OS matches, the label is the
    // browser alone, such as "Firefox".
    return listOfNotNull(browser, os).joinToString(" · ")
}
