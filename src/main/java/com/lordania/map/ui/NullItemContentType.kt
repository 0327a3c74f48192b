/*
 * A function object that maps any argument, including null, to null.
 */
package com.lordania.map.ui

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(offer: Any?): Nothing? = null
}
