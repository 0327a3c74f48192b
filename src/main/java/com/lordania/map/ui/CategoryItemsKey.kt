package com.lordania.map.ui

import com.lordania.map.data.Category

/** Maps an item index of the category list to the key of its category. */
class CategoryItemsKey(
    private val key: Function1<Category, Any>,
    private val items: List<Category>
) : Function1<Int, Any> {
    /**
     * The key comes from the category, not its position, so keys follow categories.
     */
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
