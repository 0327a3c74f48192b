/*
 * Turns an item-based content-type function into the index-based form that LazyRow's items(count,
 * …) expects.
 */
package com.lordania.map.ui

import java.time.LocalDate

internal class DatesDialogItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Pair<String, Pair<LocalDate, LocalDate>>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
