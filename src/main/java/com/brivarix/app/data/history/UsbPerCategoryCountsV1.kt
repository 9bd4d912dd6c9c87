/*
 * Holds serializable per-category counts; each count is zero when missing from decoded input.
 */
package com.brivarix.app.data.history

import kotlinx.serialization.Serializable

@Serializable
data class UsbPerCategoryCountsV1(
    val photos: Int = 0,
    val videos: Int = 0,
    val documents: Int = 0,
    val audio: Int = 0,
    val messengerMedia: Int = 0,
)
