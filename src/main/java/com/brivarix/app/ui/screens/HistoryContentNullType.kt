package com.brivarix.app.ui.screens

// Default per-item function of the second history list: always yields null.
object HistoryContentNullType : (Any?) -> Nothing? {
    /**
     * The item is never read, so any value, including null, is accepted.
     */
    override fun invoke(item: Any?): Nothing? = null
}
