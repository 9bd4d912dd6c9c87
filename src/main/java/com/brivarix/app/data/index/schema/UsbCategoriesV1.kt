package com.brivarix.app.data.index.schema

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
