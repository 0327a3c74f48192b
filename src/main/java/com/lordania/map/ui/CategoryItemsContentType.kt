package com.lordania.map.ui

import com.lordania.map.data.Category

/** Maps an item index of the category list to the content type of its category. */
class CategoryItemsContentType(
    private val contentType: Function1<Category, Any?>,
    private val items: List<Category>
) : Function1<Int, Any?> {
    /**
     * Resolves the index against items; an index outside items throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
