/*
 * Holds a serializable set of file-category toggles, two preset selections, and a rule that maps
 * any selection to a profile. The `chosen` flag is carried along but plays no part in either
 * check.
 */
package com.brivarix.app.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UsbCategorySelection(
    val photos: Boolean = true,
    val videos: Boolean = false,
    val documents: Boolean = false,
    val audio: Boolean = false,
    val messengerMedia: Boolean = false,
    val chosen: Boolean = false,
) {
    /**
     * True for the default instance, since only photos starts enabled.
     */
    val anySelected: Boolean
        get() = photos || videos || documents || audio || messengerMedia
}

val USB_CATEGORIES_ESSENTIAL = UsbCategorySelection(
    photos = true,
    videos = true,
    documents = true,
    chosen = true,
)

val USB_CATEGORIES_COMPLETE = UsbCategorySelection(
    photos = true,
    videos = true,
    documents = true,
    audio = true,
    messengerMedia = true,
    chosen = true,
)

/**
 * Only the five category flags are compared, so the default (photos only) maps to CUSTOM, and
 * photos, videos and documents alone map to ESSENTIAL.
 */
fun UsbCategorySelection.inferredProfile(): UsbCategoryProfile = when {
    photos && videos && documents && audio && messengerMedia -> UsbCategoryProfile.COMPLETE
    photos && videos && documents && !audio && !messengerMedia -> UsbCategoryProfile.ESSENTIAL
    else -> UsbCategoryProfile.CUSTOM
}
