/*
 * Hosts the Compose UI. The activity turns on edge-to-edge drawing and initializes I18n, then sets
 * content whose layout direction comes from I18n.isRtl before the themed content renders.
 */
package com.lordania.map

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, whose block reads I18n.isRtl.
        com.lordania.map.data.I18n.init(this)

        setContent {
            // Layout direction follows the UI language.
            val dir = if (com.lordania.map.data.I18n.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr
            CompositionLocalProvider(LocalLayoutDirection provides dir) {
                // The call returns a function, which the trailing parentheses invoke at once.
                MainActivityThemeContent(this)()
            }
        }
    }
}
