package com.lordania.map.ui

// Default content type for list items: every item yields null.
private object NullItemValue : Function1<Any?, Nothing?> {
    /**
     * One shared object, so no allocation per list.
     */
    override fun invoke(item: Any?): Nothing? = null
}
