package com.brivarix.app.data.settings

import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.UsbCategorySelection

/**
 * Only deviceId and deviceNameOverride must be supplied; every other field has a default.
 * resolvedDeviceName() prefers the override when set.
 */
data class AppSettings(
    val deviceId: String,
    val deviceNameOverride: String?,
    val knownDrives: List<KnownDrive> = emptyList(),
    val folderSelection: FolderSelection = FolderSelection(),
    /** Set once the user has dismissed the battery prompt. */
    val batteryPromptDismissed: Boolean = false,
    val videoPermissionPrompted: Boolean = false,
    val audioPermissionPrompted: Boolean = false,
    /** Which USB categories are selected. */
    val usbCategorySelection: UsbCategorySelection = UsbCategorySelection(),
    val libraryUseAllFolders: Boolean = false,
    val libraryUseAllAudioFolders: Boolean = false,
    val usbMirroringEnabled: Boolean = false,
    val homonymConflict: Boolean = false,
) // resolvedDeviceName() lives in DeviceNames.kt (needs android.os.Build).
