/*
 * Renders a reservation's property details as one lazy-list item: a row with the status badge and
 * the optional code, then the property name in large type, an address line, and a rating badge
 * when there are reviews. The instance holds the reservation and a navigation callback, and
 * calling it emits the composables. Tapping the name hands the property id to openProperty only
 * when an id is present.
 */
package com.lordania.map.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lordania.map.data.Reservation
import com.lordania.map.ui.theme.Brand

// Property information for this reservation: status + code, property name (linked),
// address + city, rating.
internal class ReservationDetailsItem(
    private val res: Reservation,
    private val openProperty: (String) -> Unit,
) {
    @Composable operator fun invoke(scope: LazyItemScope) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                StatusBadge(res)
                Spacer(Modifier.width(8.dp))
                // The code is optional, so when it is null the badge stands alone and only the
                // spacer follows it.
                res.code?.let { Text(it, fontSize = 12.sp, color = Brand.muted, fontWeight = FontWeight.SemiBold) }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                res.propertyName,
                fontSize = 24.sp, fontWeight = FontWeight.ExtraBold,
                color = Brand.primaryDark,
                modifier = Modifier.clickable(onClick = remember(res, openProperty) { {
                    // A null propertyId turns the tap into a no-op. The enclosing remember is
                    // keyed on res and openProperty, so this lambda is kept across recompositions
                    // until either of them changes.
                    res.propertyId?.let(openProperty)
                } }),
            )
            // Null parts are dropped before joining. For example, a null address with a city gives
            // just the city with no leading comma, and if both are null the text is empty.
            Text(listOfNotNull(res.address, res.city).joinToString(", "), color = Brand.muted)
            // The rating appears only when it is non-null and reviewCount is above zero. A rating
            // with zero reviews is hidden, and so is its spacer.
            res.rating?.takeIf { res.reviewCount > 0 }?.let {
                Spacer(Modifier.height(4.dp))
                RatingBadge(it, res.reviewCount)
            }
        }
    }
}
