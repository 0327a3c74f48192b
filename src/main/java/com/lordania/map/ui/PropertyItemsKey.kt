package com.lordania.map.ui

import com.lordania.map.data.Property

/** Maps an item index of the property row to the key of its property. */
class PropertyItemsKey(
    private val key: Function1<Property, Any>,
    private val items: List<Property>
) : Function1<Int, Any> {
    /**
     * The key comes from the property, not its position, so keys follow properties.
     */
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
