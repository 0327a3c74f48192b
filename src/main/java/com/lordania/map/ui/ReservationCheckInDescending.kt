/*
 * Orders reservations by check-in, latest first, by swapping compared arguments.
 */
package com.lordania.map.ui

import com.lordania.map.data.Reservation

object ReservationCheckInDescending : Comparator<Reservation> {
    override fun compare(a: Reservation, b: Reservation): Int = compareValues(b.checkIn, a.checkIn)
}
