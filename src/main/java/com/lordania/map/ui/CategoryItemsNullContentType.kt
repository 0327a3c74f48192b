package com.lordania.map.ui

/** Default content type of the category list items: always null. */
object CategoryItemsNullContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null gives every category item the same content type.
     */
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
