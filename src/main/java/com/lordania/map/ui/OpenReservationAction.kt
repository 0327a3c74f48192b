/*
 * Zero-argument callback that passes its stored id to openReservation when invoked.
 */
package com.lordania.map.ui

internal class OpenReservationAction(
	val openReservation: (String) -> Unit,
	val id: String
) : Function0<Unit> {
    override fun invoke() {
        openReservation(id)
    }
}
