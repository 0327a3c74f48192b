/*
 * Renders a property's details as a column padded by 16dp and kept clear of the navigation bar. An
 * optional check-in and check-out line comes first, then an optional description section. A fixed
 * payment notice always closes the column.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lordania.map.data.PropertyDetails
import com.lordania.map.ui.theme.Brand

@Composable
internal fun PropertyDetailsItem(
    details: PropertyDetails,
) {
    Column(
        modifier = Modifier
            .padding(16.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val hasCheckIn = details.checkInFrom != null
        val hasCheckOut = details.checkOutUntil != null
        // The section appears when either time is set. listOfNotNull drops the missing part, so
        // with only checkInFrom set the text has just the check-in phrase and no " · " separator.
        if (hasCheckIn || hasCheckOut) {
            SectionTitle("Giriş və çıxış")
            Text(
                listOfNotNull(
                    details.checkInFrom?.let { "Giriş: $it-dən" },
                    details.checkOutUntil?.let { "Çıxış: $it-dək" },
                ).joinToString(" · "),
            )
            // This gap exists only when the times section is drawn.
            Spacer(Modifier.height(12.dp))
        }

        details.description?.let {
            SectionTitle("Ətraflı məlumat")
            Text(it, color = Brand.text, lineHeight = 20.sp)
        }
        // This spacer and the notice below sit outside the let, so they still render when
        // description is null.
        Spacer(Modifier.height(8.dp))
        Text(
            "Ödəniş obyektdə edilir, kart tələb olunmur.",
            color = Brand.success,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
