package com.lordania.map.ui

import com.lordania.map.data.ChatMessage

/** LazyList key lambda: maps an index to the key of the item at that index. */
internal class ChatItemsKey(
    private val key: Function1<ChatMessage, Any>,
    private val items: List<ChatMessage>,
) : Function1<Int, Any> {
    /**
     * Looks up the item first, so index must be a valid items index.
     */
    override fun invoke(index: Int) = key(items[index])
}
