package com.lordania.map.ui

import com.lordania.map.data.Property

/** Maps an item index of the property row to the content type of its property. */
class PropertyItemsContentType(
    private val contentType: Function1<Property, Any?>,
    private val items: List<Property>
) : Function1<Int, Any?> {
    /**
     * Resolves the index against items; an index outside items throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
