package com.brivarix.app.data.settings

import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.UsbCategorySelection
import kotlinx.coroutines.flow.Flow

/**
 * Read and write access to AppSettings. update applies a whole-settings transform;
 * adoptDeviceIdWithFolderSelection's usbCategorySelection may be omitted and then defaults to
 * null.
 */
interface SettingsStore {
    /** Observe settings. */
    val settings: Flow<AppSettings>

    /**
     * Return the device id, creating one if none is stored.
     */
    suspend fun ensureDeviceId(): String

    /**
     * Adopt the given device id, replacing any id already stored.
     */
    suspend fun adoptDeviceId(deviceId: String)

    /**
     * Update the folder selection.
     */
    suspend fun updateFolderSelection(selection: FolderSelection): Boolean

    /**
     * Adopt a device id together with a folder selection.
     */
    suspend fun adoptDeviceIdWithFolderSelection(
        deviceId: String,
        selection: FolderSelection,
        usbCategorySelection: UsbCategorySelection? = null,
    ): Boolean

    /**
     * Update the USB category selection.
     */
    suspend fun updateUsbCategorySelection(selection: UsbCategorySelection)

    /**
     * Transform the settings.
     */
    suspend fun update(transform: (AppSettings) -> AppSettings)
}
