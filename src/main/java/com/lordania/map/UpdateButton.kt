/*
 * A tap on this update-prompt button clears the update flag and opens the download URL for the
 * latest version through an ACTION_VIEW intent. alertConfirmButton wraps the button as a
 * composable lambda.
 */
package com.lordania.map

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lordania.map.ui.AppViewModel
import com.lordania.map.ui.Text

@Composable
internal fun UpdateButton(activity: MainActivity, vm: AppViewModel, updateAvailable: MutableState<Boolean>, latestVersion: MutableState<Int>) {
    // The flag is cleared before launching, so the prompt closes even when starting the activity
    // throws and runCatching discards the error. With latestVersion 42, the URL ends in
    // "/download/TalaMap.apk?v=42".
    TextButton(onClick = {
        updateAvailable.value = false
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${vm.api.base}/download/TalaMap.apk?v=${latestVersion.value}"))) }
    }) { Text("Yenilə") }
}

internal fun alertConfirmButton(activity: MainActivity, vm: AppViewModel, updateAvailable: MutableState<Boolean>, latestVersion: MutableState<Int>): @Composable () -> Unit = { UpdateButton(activity, vm, updateAvailable, latestVersion) }
