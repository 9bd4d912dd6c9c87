package com.brivarix.app.ui.screens

// Default per-item function of the first history list: always yields null.
object HistoryContentNullKey : (Any?) -> Nothing? {
    /**
     * Ignores the item; the result is null even for non-null input.
     */
    override fun invoke(item: Any?): Nothing? = null
}
