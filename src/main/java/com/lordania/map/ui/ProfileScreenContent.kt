/*
 * Compose UI for editing the user's profile: the editor reads and writes caller-owned MutableState
 * holders for name, birth date, gender and country, and its save button launches a coroutine that
 * sends them through the view model's updateProfile. A saving flag disables the button until that
 * call returns, and then either a confirmation message or an error text is shown. Email and phone
 * come from the loaded profile and are only displayed, each through a small label and value row.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lordania.map.data.Profile
import com.lordania.map.ui.theme.Brand

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Profil — personal-data editor. Sends first/last name, birth date, gender and
 * a two-letter country code. Email & phone are shown read-only.
 */
@Composable
private fun ProfileEditor(
    scope: CoroutineScope, vm: AppViewModel,
    first: MutableState<String>, last: MutableState<String>,
    birth: MutableState<String>, gender: MutableState<String>,
    country: MutableState<String>, profile: MutableState<Profile?>,
    message: MutableState<String?>, saving: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // Only the names are trimmed; birth, gender and country are sent as stored. The old message
    // and error are cleared first so that only this attempt's outcome shows, and saving is reset
    // after success or failure, which enables the button again.
    suspend fun save() {
        val f = first.value.trim(); val l = last.value.trim()
        error.value = ""
        message.value = null
        vm.updateProfile(f, l, birth.value, gender.value, country.value)
            .onSuccess { error.value = ""; message.value = "Yadda saxlanıldı ✓" }
            .onFailure { error.value = it.message ?: "Xəta" }
        saving.value = false
    }
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Şəxsi məlumatlar", color = Brand.primaryDark, fontWeight = FontWeight.ExtraBold)

        // Each edit is cut to 100 characters, so longer pasted text is truncated.
        OutlinedTextField(first.value, { first.value = it.take(100) }, Modifier.fillMaxWidth(),
            label = { Text("Ad") }, singleLine = true)
        OutlinedTextField(last.value, { last.value = it.take(100) }, Modifier.fillMaxWidth(),
            label = { Text("Soyad") }, singleLine = true)
        BirthDateField(birth.value) { birth.value = it }

        Text("Cins", color = Brand.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each pair holds the value stored in gender and the chip's label; a chip shows as
            // selected only when gender equals its value.
            listOf("" to "Göstərilməyib", "female" to "Qadın", "male" to "Kişi").forEach { (v, l) ->
                FilterChip(gender.value == v, { gender.value = v }, { Text(l) })
            }
        }

        OutlinedTextField(
            country.value,
            { country.value = it.filter(Char::isLetter).take(2).uppercase() },
            Modifier.fillMaxWidth(),
            label = { Text("Ölkə (2 hərf, məs. AZ)") }, singleLine = true,
            placeholder = { Text("AZ") })

        // A dash shows while the profile or the field is null.
        Line("E-poçt", profile.value?.email ?: "—")
        Line("Telefon", profile.value?.phone ?: "—")

        message.value?.let { Text(it, color = Brand.success, fontSize = 13.sp) }
        if (error.value.isNotEmpty()) Text(error.value, color = Brand.danger, fontSize = 13.sp)
        Button(
            onClick = { saving.value = true; scope.launch { save() } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving.value && first.value.isNotBlank() && last.value.isNotBlank(),
        ) { Text("Yadda saxla") }
    }
}

/** A read-only label and value on one line. */
@Composable
private fun Line(label: String, value: String) = Row(Modifier.fillMaxWidth()) {
    // The weighted label takes the spare width, so the value sits at the right edge.
    Text(label, Modifier.weight(1f), color = Brand.muted, fontSize = 13.sp); Text(value, color = Brand.text, fontSize = 13.sp)
}
