/*
 * Turns the platform's storage volumes into DriveRef values for removable drives that are mounted
 * right now, reading each volume's directory, UUID, description and space figures.
 */
package com.brivarix.app.data.drive

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import com.brivarix.app.core.model.DriveRef

/** Identifica volumes removíveis montados. */
class VolumeDetector(private val context: Context) {

    /**
     * Fetched from the Context on each access, never cached in a field.
     */
    private val storageManager: StorageManager
        get() = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager

    /**
     * Lista drives removíveis **montados**. Volumes sem `directory` ou sem `uuid` são omitidos.
     */
    fun listRemovableMounted(): List<DriveRef> {
        val sm = storageManager
        // A volume is kept only when it is removable and its state is MEDIA_MOUNTED.
        return sm.storageVolumes
            .filter { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
            .mapNotNull { vol ->
                val dir = vol.directory ?: return@mapNotNull null
                // The label falls back to the directory name when the description is null, and the
                // free and total bytes are read once here.
                val uuid = vol.uuid ?: return@mapNotNull null
                DriveRef(
                    volumeUuid = uuid,
                    mountPath = dir,
                    label = vol.getDescription(context) ?: dir.name,
                    freeBytes = dir.usableSpace,
                    totalBytes = dir.totalSpace,
                )
            }
    }
}
