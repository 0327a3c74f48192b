/*
 * Draws a review's rating as bold white text with small padding, called as a composable through
 * its invoke operator.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lordania.map.data.MyStayReview

internal class RatingText(private val r: MyStayReview) {
    @Composable
    operator fun invoke() {
        // The rating is shown through toString, with no formatting or rounding.
        Text(r.rating.toString(), modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = Color.White, fontWeight = FontWeight.ExtraBold)
    }
}
