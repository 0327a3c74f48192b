package com.lordania.map.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not passed here, such as onTertiary and onError, keep the Material 3 light defaults.
 */
private val colors = lightColorScheme(
    primary = Brand.Primary,
    onPrimary = Color.White,
    primaryContainer = Brand.Soft,
    onPrimaryContainer = Brand.PrimaryDark,
    secondary = Brand.Accent,
    onSecondary = Color.White,
    secondaryContainer = Brand.Soft,
    onSecondaryContainer = Brand.PrimaryDark,
    tertiary = Brand.Gold,
    background = Color.White,
    surface = Color.White,
    surfaceVariant = Brand.Soft,
    onSurfaceVariant = Brand.Muted,
    error = Brand.Danger,
    onBackground = Brand.Text,
    onSurface = Brand.Text
)

@Composable
fun LordaniaTheme(content: @Composable () -> Unit) {
    // Always light, whatever the system dark setting; Typography() keeps the default type scale.
    MaterialTheme(
        colorScheme = colors,
        typography = Typography(),
        content = content
    )
}
