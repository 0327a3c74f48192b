/*
 * Holds the fixed brand colors as Compose Color values, which Theme.kt maps onto Material roles;
 * each 0xFF-prefixed ARGB literal is fully opaque.
 */
package com.lordania.map.ui.theme

import androidx.compose.ui.graphics.Color

object Brand {
    val primary = Color(0xFF452080)
    val primaryDark = Color(0xFF32145F)
    val soft = Color(0xFFF5F2F8)
    val accent = Color(0xFF6B3B91)
    val gold = Color(0xFFE2B85A)
    val text = Color(0xFF1E1530)
    val muted = Color(0xFF6E6680)
    val success = Color(0xFF0F7A4F)
    val danger = Color(0xFFB5172F)
}
