/*
 * Renders the chat row at a given index of a fixed message list. An outer full-width column places
 * the bubble by ownership, and an inner clipped, padded column stacks the message text over a
 * small caption line.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordania.map.data.ChatMessage
import com.lordania.map.ui.theme.Brand

/** Chat bubble for one message: own messages are aligned to the end in the brand colour,
 *  with the time and, for own messages, the delivery status below the text. */
internal class ChatItemContent(private val items: List<ChatMessage>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items, or the list lookup throws.
        val m = items[index]
        // fillMaxWidth gives the row the whole width, so horizontalAlignment can push the bubble
        // to either edge.
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start,
        ) {
            // Clipping before background keeps the fill inside the rounded shape, and padding
            // after them keeps the text inset within the coloured area.
            Column(
                Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (m.mine) Brand.primary else Color.White)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Text(
                    m.text,
                    color = if (m.mine) Color.White else Brand.text)
                // A null createdAt leaves the time out of the caption.
                val ts = m.createdAt?.let { stamp(it) }
                // Status label only for own messages.
                val status = if (m.mine) {
                    // Only the status "read" gets the first label, and any other status gets the
                    // second.
                    when (m.status) {
                        "read" -> "oxundu"
                        else -> "göndərildi"
                    }
                } else null
                // With a time and a label, both are joined by a middle dot. For another person's
                // message with no createdAt, both are null, so the caption has no text.
                val meta = listOfNotNull(ts, status).joinToString(" · ")
                Text(
                    meta,
                    color = if (m.mine) Color.White.copy(alpha = 0.75f)
                            else Brand.muted,
                    fontSize = 10.sp)
            }
        }
    }
}
