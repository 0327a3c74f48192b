package com.lordania.map.ui.theme

import androidx.compose.ui.graphics.Color

object Brand {
    /**
     * Values are 0xAARRGGBB; the leading FF keeps every color fully opaque.
     */
    val Primary = Color(0xFF452080)
    val PrimaryDark = Color(0xFF32145F)
    val Soft = Color(0xFFF5F2F8)
    val Accent = Color(0xFF6B3B91)
    val Gold = Color(0xFFE2B85A)
    val Text = Color(0xFF1E1530)
    val Muted = Color(0xFF6E6680)
    val Success = Color(0xFF0F7A4F)
    val Danger = Color(0xFFB5172F)
    // The names the screens read. Each differs from the one above only in case, so its getter gets
    // its own JVM name.
    @get:JvmName("primaryColor") val primary = Primary
    @get:JvmName("primaryDarkColor") val primaryDark = PrimaryDark
    @get:JvmName("softColor") val soft = Soft
    @get:JvmName("accentColor") val accent = Accent
    @get:JvmName("goldColor") val gold = Gold
    @get:JvmName("textColor") val text = Text
    @get:JvmName("mutedColor") val muted = Muted
    @get:JvmName("successColor") val success = Success
    @get:JvmName("dangerColor") val danger = Danger
    val primaryIcon = Primary
    val ink = Text
}
