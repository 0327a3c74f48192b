package com.lordania.map.ui

import kotlin.jvm.internal.Lambda

/** Default content type of the category list items: always null. */
object CategoryNullKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Returning null gives every category item the same content type.
     */
    override operator fun invoke(p1: Any?): Nothing? {
        return null
    }
}
