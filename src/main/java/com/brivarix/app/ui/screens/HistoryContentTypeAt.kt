package com.brivarix.app.ui.screens

// Maps a list index to the value the given function yields for the item at that index.
class HistoryContentTypeAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must be within items; the function's result may be null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
