/*
 * Picks the confirm button's label from the shared start and end dates: it asks for the missing
 * check-in first, then the check-out, and only with both set shows the night count that
 * DatesDialog passes in.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import java.time.LocalDate

internal class DatesDialogConfirmLabel(
    private val nights: Int,
    private val startState: MutableState<LocalDate?>,
    private val endState: MutableState<LocalDate?>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val text = when {
            startState.value == null -> "Giriş tarixini seçin"
            endState.value == null -> "Çıxış tarixini seçin"
            else -> "$nights gecə · Təsdiq et"
        }
        Text(
            text,
            fontWeight = FontWeight.Bold
        )
    }
}
