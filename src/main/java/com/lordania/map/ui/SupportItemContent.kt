/*
 * Supplies the per-index item lambda for a lazy list of support messages, fetching each message
 * from the captured list by position. The staff flag picks every style: alignment, bubble fill,
 * sender label, and text colors.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.map.data.SupportMessage
import com.lordania.map.ui.theme.Brand

// Chat bubble for one support message: staff replies on the left, the user's own on the right.
internal class SupportItemContent(private val items: List<SupportMessage>) {
    /**
     * The index must lie within items, since items[index] throws when it is out of range, so the
     * lazy list's item count has to come from this same list.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val m = items[index]
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = if (m.staff) Alignment.Start else Alignment.End) {
            // Clipping before background keeps the fill inside the rounded 18dp corners, and
            // padding comes last so it insets the text rather than the fill.
            Column(Modifier.clip(RoundedCornerShape(18.dp)).background(if (m.staff) Color.White else Brand.primary).padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(if (m.staff) "LORDANIA Dəstək" else "Siz", color = if (m.staff) Brand.primary else Brand.gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(m.body, color = if (m.staff) Brand.text else Color.White)
                // No timestamp row is drawn when createdAt is null.
                m.createdAt?.let { Text(it.stamp(), color = if (m.staff) Brand.muted else Color.White.copy(0.7f), fontSize = 10.sp) }
            }
        }
    }
}
