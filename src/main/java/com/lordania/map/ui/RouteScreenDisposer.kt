/*
 * Undoes a route screen's side effects when disposed: the screen may sleep again and voice
 * guidance is released.
 */
package com.lordania.map.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import com.lordania.map.data.VoiceGuide

internal class RouteScreenDisposer(
    private val view: View,
    private val voice: VoiceGuide,
): DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
        voice.release()
    }
}
