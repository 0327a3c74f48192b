package com.lordania.map.ui

/** Default contentType for [androidx.compose.foundation.lazy.LazyListScope.items]: no item has a content type. */
object AccountItemsNoContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
