package com.lordania.map.ui

import kotlin.jvm.internal.Lambda

/** Default content type of the property row items: always null. */
object PropertyNullKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Returning null gives every property item the same content type.
     */
    override operator fun invoke(p1: Any?): Nothing? {
        return null
    }
}
