package com.lordania.map.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.lordania.map.data.Profile

import kotlinx.coroutines.launch

/**
 * Account name editor shown as a lazy list item; every field lives in state handed in by the
 * caller, so edits survive recomposition.
 */
internal class PremiumCardItem(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val vm: AppViewModel,
    private val firstDelegate: androidx.compose.runtime.MutableState<String>,
    private val lastDelegate: androidx.compose.runtime.MutableState<String>,
    private val birthDelegate: androidx.compose.runtime.MutableState<String>,
    private val genderDelegate: androidx.compose.runtime.MutableState<String>,
    private val countryDelegate: androidx.compose.runtime.MutableState<String>,
    private val profileDelegate: androidx.compose.runtime.MutableState<Profile?>,
    private val messageDelegate: androidx.compose.runtime.MutableState<String>,
    private val busyDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val errorDelegate: androidx.compose.runtime.MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
                                    PremiumCard {
                        Column {
                            OutlinedTextField(value = firstDelegate.value, onValueChange = { firstDelegate.value = it })
                            OutlinedTextField(value = lastDelegate.value, onValueChange = { lastDelegate.value = it })
                            OutlinedTextField(value = birthDelegate.value, onValueChange = { birthDelegate.value = it })
                            OutlinedTextField(value = genderDelegate.value, onValueChange = { genderDelegate.value = it })
                            OutlinedTextField(value = countryDelegate.value, onValueChange = { countryDelegate.value = it })
                            Button(
                                enabled = !busyDelegate.value,
                                onClick = {
                                    scope.launch {
                                        // Earlier message and error are cleared first, so only the
                                        // outcome of this save is shown.
                                        busyDelegate.value = true
                                        errorDelegate.value = null
                                        messageDelegate.value = ""
                                        // The name and the other fields are saved, then the profile is read back.
                                        runCatching { vm.api.updateProfile(firstDelegate.value, lastDelegate.value, birthDelegate.value, genderDelegate.value, countryDelegate.value); vm.api.profile() }
                                            .onSuccess {
                                                profileDelegate.value = it
                                                // Fields are refilled from the returned profile, and
                                                // a null name shows as an empty field.
                                                firstDelegate.value = it.firstName.orEmpty()
                                                lastDelegate.value = it.lastName.orEmpty()
                                                messageDelegate.value = "Name saved."
                                            }
                                            .onFailure { errorDelegate.value = it.message }
                                        // Busy is cleared after both success and failure, which
                                        // enables Save again.
                                        busyDelegate.value = false
                                    }
                                },
                            ) {
                                Text("Save")
                            }
                            // An empty message means nothing to show, so no blank Text is added.
                            if (messageDelegate.value.isNotEmpty()) {
                                Text(messageDelegate.value)
                            }
                            errorDelegate.value?.let { Text(it) }
                        }
                    }
    }
}
