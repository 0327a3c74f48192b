/*
 * Draws a premium card with text fields for first name, last name, birth, gender and country, and
 * a Save button that uploads them and reloads the profile. Every value lives in MutableState owned
 * by the caller, so edits and results outlive recomposition of this item and are shared with the
 * rest of the screen. The save coroutine runs in the given scope and sets busy to lock the button.
 * It then writes either a message or an error, which is shown below the button.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lordania.map.data.Profile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PremiumCardItem(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val first: MutableState<String>,
    private val last: MutableState<String>,
    private val birth: MutableState<String>,
    private val gender: MutableState<String>,
    private val country: MutableState<String>,
    private val profile: MutableState<Profile?>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
                                    PremiumCard {
                        Column {
                            // Each field writes straight back into its state, so the button reads
                            // the latest text when it is clicked.
                            OutlinedTextField(value = first.value, onValueChange = { first.value = it })
                            OutlinedTextField(value = last.value, onValueChange = { last.value = it })
                            OutlinedTextField(value = birth.value, onValueChange = { birth.value = it })
                            OutlinedTextField(value = gender.value, onValueChange = { gender.value = it })
                            OutlinedTextField(value = country.value, onValueChange = { country.value = it })
                            Button(
                                enabled = !busy.value,
                                onClick = {
                                    scope.launch {
                                        // Busy disables the button until the coroutine ends, which
                                        // stops a second save from overlapping this one; the
                                        // earlier message and error are cleared first.
                                        busy.value = true
                                        error.value = null
                                        message.value = ""
                                        // The name and the other fields are saved, then the profile is read back.
                                        runCatching { vm.api.updateProfile(first.value, last.value, birth.value, gender.value, country.value); vm.api.profile() }
                                            .onSuccess {
                                                profile.value = it
                                                // Only the names are copied back from the profile
                                                // the server returns; the other fields keep what the
                                                // user typed.
                                                first.value = it.firstName.orEmpty()
                                                last.value = it.lastName.orEmpty()
                                                message.value = "Name saved."
                                            }
                                            .onFailure { error.value = it.message }
                                        // This runs after either outcome, so the button becomes
                                        // usable again.
                                        busy.value = false
                                    }
                                },
                            ) {
                                Text("Save")
                            }
                            // An empty message means there is nothing to show.
                            if (message.value.isNotEmpty()) {
                                Text(message.value)
                            }
                            error.value?.let { Text(it) }
                        }
                    }
    }
}
