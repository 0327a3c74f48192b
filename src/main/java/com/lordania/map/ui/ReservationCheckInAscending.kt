package com.lordania.map.ui

import com.lordania.map.data.Reservation

/** Orders reservations by check-in, earliest first. */
object ReservationCheckInAscending : Comparator<Reservation> {
    /**
     * compareValues sorts a null checkIn before any non-null one.
     */
    override fun compare(a: Reservation, b: Reservation): Int = compareValues(a.checkIn, b.checkIn)
}
