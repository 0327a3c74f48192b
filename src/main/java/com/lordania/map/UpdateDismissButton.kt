/*
 * A tap on this dismiss button only clears the update flag and leaves the stored latest version
 * unchanged.
 */
package com.lordania.map

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lordania.map.ui.Text

@Composable
internal fun UpdateDismissButton(updateAvailable: MutableState<Boolean>) {
    TextButton(onClick = { updateAvailable.value = false }) { Text("Sonra") }
}
