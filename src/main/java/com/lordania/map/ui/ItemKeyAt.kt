/*
 * Turns a per-item key lambda into an index-based lookup over the list.
 */
package com.lordania.map.ui

import com.lordania.map.data.RoomOffer

internal class ItemKeyAt(
    private val key: (RoomOffer) -> Any,
    private val items: List<RoomOffer>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
