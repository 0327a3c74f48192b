/*
 * Gives every item a null content type, so all of them share one type.
 */
package com.lordania.map.ui

internal object DatesDialogItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
