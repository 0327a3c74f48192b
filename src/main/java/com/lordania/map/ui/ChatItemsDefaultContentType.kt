package com.lordania.map.ui

/** Default LazyList content type lambda: every item has a null content type. */
internal object ChatItemsDefaultContentType : Function1<Any?, Any?> {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(item: Any?) = null
}
