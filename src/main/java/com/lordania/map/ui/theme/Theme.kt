/*
 * Builds one light Material 3 color scheme from the Brand colors and applies it, with default
 * Typography, to any composable content wrapped in LordaniaTheme.
 */
package com.lordania.map.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles left unset here, such as onTertiary or onError, keep the lightColorScheme defaults instead
 * of Brand values.
 */
private val colors = lightColorScheme(
    primary = Brand.primary,
    onPrimary = Color.White,
    primaryContainer = Brand.soft,
    onPrimaryContainer = Brand.primaryDark,
    secondary = Brand.accent,
    onSecondary = Color.White,
    secondaryContainer = Brand.soft,
    onSecondaryContainer = Brand.primaryDark,
    tertiary = Brand.gold,
    background = Color.White,
    surface = Color.White,
    surfaceVariant = Brand.soft,
    onSurfaceVariant = Brand.muted,
    error = Brand.danger,
    onBackground = Brand.text,
    onSurface = Brand.text
)

/**
 * Always uses the light scheme, since no dark scheme or system dark-mode check exists here.
 */
@Composable
fun LordaniaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = colors,
        typography = Typography(),
        content = content
    )
}
