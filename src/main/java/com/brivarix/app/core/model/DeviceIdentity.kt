package com.brivarix.app.core.model

/**
 * An identity for this phone, used to name its folder on the drive.
 */
data class DeviceIdentity(
    val deviceId: String,
    val deviceName: String,
) {
    /** Folder name fragment: `<deviceName> (<first 8 chars of deviceId>)`. */
    val folderName: String get() = "$deviceName (${deviceId.take(8)})"
}
