/*
 * Adapts a key function over items to the index-based key lambda that LazyRow's items(count, …)
 * takes.
 */
package com.lordania.map.ui

import java.time.LocalDate

internal class DatesDialogItemsKey(
    private val key: (Pair<String, Pair<LocalDate, LocalDate>>) -> Any,
    private val items: List<Pair<String, Pair<LocalDate, LocalDate>>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
