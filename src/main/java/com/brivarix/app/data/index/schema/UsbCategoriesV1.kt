package com.brivarix.app.data.index.schema

import com.brivarix.app.core.model.UsbCategorySelection
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to these defaults, so only photos start enabled.
 */
@Serializable
public data class UsbCategoriesV1(
    val photos: Boolean = true,
    val videos: Boolean = false,
    val documents: Boolean = false,
    val audio: Boolean = false,
    val messengerMedia: Boolean = false,
)

/** The drive's form of a USB category selection (the chosen flag is not a category). */
fun UsbCategorySelection.toUsbCategories(): UsbCategoriesV1 =
    UsbCategoriesV1(
        photos = photos,
        videos = videos,
        documents = documents,
        audio = audio,
        messengerMedia = messengerMedia,
    )
