/*
 * Describes one device as a serializable record; decoding fills platform with "android" when the
 * field is missing.
 */
package com.brivarix.app.data.index.schema

import kotlinx.serialization.Serializable

@Serializable
data class DriveDeviceV1(
    val deviceId: String,
    val deviceName: String,
    val folderName: String,
    val platform: String = "android",
    val firstSeenAt: String,
    val lastSyncAt: String,
)
