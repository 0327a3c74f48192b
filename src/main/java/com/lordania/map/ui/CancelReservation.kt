/*
 * Cancels a booking through the API with the entered reason, recording either a reload signal or
 * the failure message.
 */
package com.lordania.map.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lordania.map.data.Reservation

internal suspend fun cancelReservation(
  vm: AppViewModel,
  reservation: Reservation,
  reason: MutableState<String>,
  reload: MutableIntState,
  error: MutableState<String?>,
  busy: MutableState<Boolean>,
  cancelling: MutableState<Boolean>,
) {
  try {
    vm.api.cancelBooking(reservation.id, reason.value)
    reload.intValue++
  } catch (e: Exception) {
    error.value = e.message
  }
  // Runs after either branch, so both flags clear whether the cancellation succeeded or failed.
  busy.value = false
  cancelling.value = false
}
