package com.lordania.map.ui

/** Default content type of the property row items: always null. */
object PropertyItemsNullContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null gives every property item the same content type.
     */
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
