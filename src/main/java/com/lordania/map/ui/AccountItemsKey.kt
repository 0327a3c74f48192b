/*
 * Turns a list index into a key by applying key to items[index].
 */
package com.lordania.map.ui

import com.lordania.map.data.Reservation

class AccountItemsKey(
    private val key: (Reservation) -> Any,
    private val items: List<Reservation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
