/*
 * Adapts a per-item content-type lambda into an index lookup over a fixed item list.
 */
package com.lordania.map.ui

import com.lordania.map.data.RoomOffer

internal class ItemContentTypeAt(
    private val contentType: (RoomOffer) -> Any?,
    private val items: List<RoomOffer>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
