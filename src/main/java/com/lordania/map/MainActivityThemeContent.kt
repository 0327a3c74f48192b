/*
 * Wraps the activity's root composable in LordaniaTheme, so every screen and dialog it builds
 * inherits that theme.
 */
package com.lordania.map

import androidx.compose.runtime.Composable
import com.lordania.map.ui.theme.LordaniaTheme

internal class MainActivityThemeContent(
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke() {
        LordaniaTheme {
            MainActivityAppContent(activity)()
        }
    }
}
