/*
 * Renders the reservation at a given list index as a horizontally and vertically padded card whose
 * click passes that same reservation to openReservation.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lordania.map.data.Reservation

class AccountReservationItem(
    private val items: List<Reservation>,
    private val openReservation: (Reservation) -> Unit,
    ) {
        @Composable
        operator fun invoke(row: LazyItemScope, index: Int) {
            // index must be within items, or the lookup throws IndexOutOfBoundsException.
            val reservation = items[index]
            ReservationCard(
                reservation,
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                onClick = { openReservation(reservation) },
            )
        }
    }
