package com.brivarix.app.core.model

/**
 * USB media-category selection resolver. A chosen selection is kept as is;
 * an unchosen one resolves to the default chosen selection.
 */
object UsbCategoryResolver {
    fun resolve(selection: UsbCategorySelection): UsbCategorySelection =
        if (selection.chosen) {
            selection
        } else {
            // An unchosen input is replaced whole; its own category flags are discarded.
            UsbCategorySelection(true, false, false, false, false, true)
        }
}
