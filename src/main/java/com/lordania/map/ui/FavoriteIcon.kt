/*
 * Shows a heart icon that is filled in the danger tint when liked and outlined in dark primary
 * otherwise, each with its own description.
 */
package com.lordania.map.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

import com.lordania.map.ui.theme.Brand

@Composable
internal fun FavoriteIcon(liked: Boolean) {
    // Each branch assigns both vals exactly once, so the compiler proves neither is unset at the
    // Icon call.
    val fill: ImageVector
    val desc: String
    if (liked) {
        fill = Icons.Filled.Favorite
        desc = "Seçilmişlərdən çıxar"
    } else {
        fill = Icons.Filled.FavoriteBorder
        desc = "Seçilmişlərə əlavə et"
    }
    Icon(fill, desc, tint = if (liked) Brand.danger else Brand.primaryDark)
}
