/*
 * Builds the account screen's secondary menu of two rows, favorites and tour requests. Each row
 * passes its fixed section key to the caller's open callback, and neither row passes a badge.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.runtime.Composable

@Composable
fun AccountSecondaryMenu(open: (String) -> Unit) {
    Column {
        MenuRow(Icons.Filled.Favorite, "Seçilmişlər", "Bəyəndiyiniz obyektlər", onClick = { open("favorites") })
        MenuRow(Icons.Filled.Explore, "Tur sorğularım", onClick = { open("tour-requests") })
    }
}
