package com.brivarix.app.testing

import android.app.AppOpsManager
import android.content.Context
import android.os.Environment
import android.os.UserHandle
import android.os.storage.StorageManager
import com.brivarix.app.core.model.DriveRef
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

/** The phone's storage and USB drives for tests: folders that the test makes stand for them. */
object Devices {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** Makes [root] the phone's shared storage. */
    fun phoneStorage(root: File) {
        ShadowEnvironment.setExternalStorageDirectory(root.toPath())
        ShadowEnvironment.addExternalDir("sdcard")
    }

    fun allFilesAccess(granted: Boolean) {
        app.getSystemService(AppOpsManager::class.java)!!.setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
            if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
        )
    }

    /** Mounts [dir] as a removable volume with [uuid], as the storage manager lists it. */
    fun mountUsb(dir: File, uuid: String, label: String = "USB"): DriveRef {
        val volume = StorageVolumeBuilder("public:$uuid", dir, label, UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
            .setIsRemovable(true).setFsUuid(uuid).build()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
        return DriveRef(uuid, dir, label, dir.usableSpace, dir.totalSpace)
    }
}
