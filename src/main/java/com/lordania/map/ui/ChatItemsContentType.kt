package com.lordania.map.ui

/** Content type lambda: maps an index to the content type of the item at that index. */
internal class ChatItemsContentType(
    private val user: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Same index rule as the key lambda: p1 must index items.
     */
    override fun invoke(p1: Int) = user(items[p1])
}
