package com.lordania.map.ui

// Room photos share a single, unspecified content type.
internal class NullContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The unused read still makes an out-of-range index throw.
        items[index]
        return null
    }
}
