/*
 * Renders, as a lazy list item, a card describing a reservation's cancellation terms and
 * free-cancel deadline. The cancel button makes no network call itself; it only sets the shared
 * cancelling flag. The shared error state is only read here and shown at the bottom of the card
 * when present.
 */
package com.lordania.map.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lordania.map.data.Reservation
import com.lordania.map.ui.theme.Brand

internal class ReservationCancellationItem(
  private val reservation: Reservation,
  private val cancelling: MutableState<Boolean>,
  private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PremiumCard(Modifier.padding(horizontal = 16.dp)) {
              Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
              ) {
                Text("Ləğv şərti", color = Brand.primaryDark, fontWeight = FontWeight.ExtraBold)
                // With no rule on the reservation, a fixed default text is shown.
                Text(
                  reservation.cancellationRule ?: "Girişdən 24 saat əvvələdək pulsuz ləğv",
                  fontSize = 13.sp,
                )
                // This line appears only when a deadline exists; freeCancelNow chooses both the
                // wording and the colour (success while still free, danger once it has passed).
                reservation.freeCancelUntil?.let { until ->
                  Text(
                    if (reservation.freeCancelNow) "Pulsuz ləğv: ${stamp(until)}-dək"
                    else "Pulsuz ləğv müddəti bitib (${stamp(until)})",
                    color = if (reservation.freeCancelNow) Brand.success else Brand.danger,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                  )
                }
                // The button is left out entirely when the reservation cannot be cancelled.
                if (reservation.canCancel) {
                  OutlinedButton(
                    onClick = { cancelling.value = true },
                    modifier = Modifier.fillMaxWidth(),
                  ) {
                    Text("Rezervi ləğv et", color = Brand.danger, fontWeight = FontWeight.Bold)
                  }
                }
                // A null error renders nothing; any message appears in the danger colour.
                error.value?.let { Text(it, color = Brand.danger, fontSize = 13.sp) }
              }
            }
    }
}
