/*
 * Adapts a key function taking index and item into an index-only lookup.
 */
package com.lordania.map.ui

internal class IndexedKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
