/*
 * Draws room feature chips into a caller's flow row, showing at most eight unless expanded. Each
 * chip pairs an icon chosen from the feature key with its label. When there are more than eight
 * features, a text toggle flips the shared expanded state, which changes how many chips the next
 * composition draws.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lordania.map.ui.theme.Brand

/**
 * features holds key and label pairs. expanded is held by the caller and is both read and written
 * here.
 */
internal class RoomFeatureRows(
    val features: List<Pair<String, String>>,
    val expanded: MutableState<Boolean>,
) {
    /**
     * Reading expanded.value during composition makes this content recompose when the toggle
     * writes it.
     */
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // When collapsed, only the first eight features are drawn. For example, 11 features draw 8
        // chips plus a "+3 daha" toggle, and expanding draws all 11.
        for ((key, label) in if (expanded.value) features else features.take(8)) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Brand.soft)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The null content description gives the icon no accessibility label, so the label
                // text carries the meaning.
                Icon(
                    featureIcon(key),
                    null,
                    Modifier.size(13.dp),
                    tint = Brand.primary,
                )
                // The leading space separates the label from the icon, since the Row adds no
                // spacing between them.
                Text(
                    " $label",
                    color = Brand.primaryDark,
                    fontSize = 12.sp,
                )
            }
        }
        // The toggle appears only above eight features. With exactly eight, everything shows and
        // there is no toggle.
        if (features.size > 8) {
            Text(
                if (expanded.value) "Az göstər" else "+${features.size - 8} daha",
                modifier = Modifier
                    .clickable { expanded.value = !expanded.value }
                    .padding(4.dp),
                color = Brand.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
