package com.brivarix.app.core.model

/**
 * USB media-category profile.
 */
enum class UsbCategoryProfile {
    /**
     * Ordinals follow this declaration order; reordering changes any ordinal-based comparison or
     * storage.
     */
    ESSENTIAL,
    COMPLETE,
    CUSTOM,
}
