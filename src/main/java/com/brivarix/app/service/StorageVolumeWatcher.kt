/*
 * Watches storage volume state changes and acts only on removable volumes. When one reaches the
 * mounted state, the callback starts `MountPreflight.onMountEvent` on a background IO coroutine.
 * Any other state of a removable volume calls `MountPreflight.clearHandled` for its uuid.
 * `classifyVolumeChange` picks the action, and nothing happens until `register()` attaches the
 * callback.
 */
package com.brivarix.app.service

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class StorageVolumeWatcher(private val context: Context) {
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later mount events
     * can still be launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val callback = object : StorageManager.StorageVolumeCallback() {
        override fun onStateChanged(volume: StorageVolume) {
            val volumeUuid = volume.uuid
            when (classifyVolumeChange(volume.state, volume.isRemovable)) {
                // A volume with a null uuid gets no action, whether it would be processed or
                // cleared.
                VolumeChangeAction.PROCESS -> if (volumeUuid != null) {
                    scope.launch {
                        // runCatching swallows any exception from the mount handling, so a failure
                        // ends only this launch.
                        runCatching {
                            MountPreflight.onMountEvent(
                                context,
                                MountEventSource.STORAGE_VOLUME_CALLBACK,
                                MountTarget(volumeUuid)
                            )
                        }
                    }
                }
                VolumeChangeAction.CLEAR_DEDUPE -> {
                    if (volumeUuid != null) MountPreflight.clearHandled(volumeUuid)
                }
                VolumeChangeAction.IGNORE -> Unit
            }
        }
    }

    private fun getStorageManager(): StorageManager =
        context.getSystemService(Context.STORAGE_SERVICE) as StorageManager

    fun register() {
        // Callbacks arrive on the main thread, which is why the callback hands the mount work to
        // the IO scope.
        getStorageManager().registerStorageVolumeCallback(
            ContextCompat.getMainExecutor(context),
            callback
        )
    }
}

/**
 * Removability is checked first, so a non-removable volume is ignored even when mounted. A
 * removable volume in MEDIA_MOUNTED gives PROCESS, while the same volume unmounted, ejecting or
 * with a null state gives CLEAR_DEDUPE.
 */
internal fun classifyVolumeChange(state: String?, isRemovable: Boolean): VolumeChangeAction =
    when {
        !isRemovable -> VolumeChangeAction.IGNORE
        state == Environment.MEDIA_MOUNTED -> VolumeChangeAction.PROCESS
        else -> VolumeChangeAction.CLEAR_DEDUPE
    }
