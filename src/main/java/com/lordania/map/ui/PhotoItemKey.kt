/*
 * Maps a list index to a key built from the index and the item at that index.
 */
package com.lordania.map.ui

class PhotoItemKey(val key: (Int, String) -> Any, val items: List<String>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
