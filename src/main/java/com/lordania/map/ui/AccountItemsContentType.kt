/*
 * Adapts a per-reservation content-type lambda to an index-based lookup over a fixed list.
 */
package com.lordania.map.ui

import com.lordania.map.data.Reservation

class AccountItemsContentType(
    private val contentType: (Reservation) -> Any?,
    private val items: List<Reservation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
