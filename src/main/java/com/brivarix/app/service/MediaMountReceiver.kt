package com.brivarix.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.storage.StorageVolume
import java.io.File

/**
 * Detecta conexão/montagem de armazenamento e despacha o evento para [MountPreflight].
 *
 * Trata [Intent.ACTION_MEDIA_MOUNTED] (hint pelo caminho do mount) e
 * `android.os.storage.action.VOLUME_STATE_CHANGED` (lê o [StorageVolume] do extra via
 * [Intent.getParcelableExtra] e classifica a mudança de estado).
 */
class MediaMountReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_VOLUME_STATE_CHANGED =
            "android.os.storage.action.VOLUME_STATE_CHANGED"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The application context is handed on because the dispatched work runs after onReceive
        // returns.
        val appContext = context.applicationContext
        when (intent.action) {
            Intent.ACTION_MEDIA_MOUNTED -> {
                // A missing URI path still dispatches, just without a target.
                val path = intent.data?.path
                val target = path?.let { MountTarget(mountPath = File(it)) }
                dispatch(appContext, MountEventSource.MEDIA_MOUNTED, target, this)
            }
            ACTION_VOLUME_STATE_CHANGED -> {
                val volume = extractStorageVolumeExtra(intent)
                if (volume == null) {
                    // Sem extra: despacha sem alvo.
                    dispatch(appContext, MountEventSource.VOLUME_STATE_CHANGED, null, this)
                    return
                }
                val uuid = volume.uuid
                val action = classifyVolumeChange(volume.state, volume.isRemovable)
                // Only PROCESS dispatches, so only that branch calls goAsync.
                when (action) {
                    VolumeChangeAction.PROCESS ->
                        dispatch(
                            appContext,
                            MountEventSource.VOLUME_STATE_CHANGED,
                            target = uuid?.let { MountTarget(volumeUuid = it) },
                            receiver = this,
                        )
                    VolumeChangeAction.CLEAR_DEDUPE -> uuid?.let { MountPreflight.clearHandled(it) }
                    VolumeChangeAction.IGNORE -> Unit
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun extractStorageVolumeExtra(intent: Intent): StorageVolume? = try {
        // The typed overload exists from API 33; older releases use the deprecated untyped one,
        // hence the suppression.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                "android.os.storage.extra.STORAGE_VOLUME",
                StorageVolume::class.java,
            )
        } else {
            intent.getParcelableExtra("android.os.storage.extra.STORAGE_VOLUME")
        }
    } catch (_: Exception) {
        null
    }
}
