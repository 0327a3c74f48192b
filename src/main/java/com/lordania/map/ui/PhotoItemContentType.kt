/*
 * Maps a list index to a null content type, and throws when the index is outside items.
 */
package com.lordania.map.ui

class PhotoItemContentType(val items: List<String>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
