package com.lordania.map.ui

/** Content type lambda: maps an index to the content type of the item at that index. */
internal class ChatItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Same index rule as the key lambda: index must lie within items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
