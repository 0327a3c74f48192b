package com.lordania.map.ui

private class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Maps a list index to its item's content type; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
