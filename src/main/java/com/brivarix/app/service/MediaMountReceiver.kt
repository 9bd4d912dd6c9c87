package com.brivarix.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.storage.StorageVolume
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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

/** Despacha o preflight em coroutine fire-and-forget com `goAsync`, finalizando o broadcast ao
 *  terminar (com ou sem falha). */
internal fun dispatch(
    context: Context,
    source: MountEventSource,
    target: MountTarget?,
    receiver: BroadcastReceiver,
) {
    // goAsync must be called during onReceive; the broadcast stays pending until finish, so this
    // is called once per event.
    val pending = receiver.goAsync()
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
        try {
            // runCatching swallows failures from onMountEvent, so finish runs exactly once either
            // way.
            runCatching { MountPreflight.onMountEvent(context, source, target) }
        } finally {
            pending.finish()
        }
    }
}

/**
 * Inicia o [SyncService] em foreground com a ação dada. Se `startForegroundService` lançar
 * [IllegalStateException] ou [SecurityException], emite apenas uma notificação de fallback.
 */
private fun startSyncFor(context: Context, action: String, volumeUuid: String, driveId: String) {
    val intent = Intent(context, SyncService::class.java)
        .setAction(action)
        .putExtra(SyncService.EXTRA_VOLUME_UUID, volumeUuid)
        .putExtra(SyncService.EXTRA_DRIVE_ID, driveId)
    // startForegroundService throws IllegalStateException when a foreground start is not allowed
    // from the background; the fallback notification carries the same uuid and drive id.
    try {
        context.startForegroundService(intent)
    } catch (_: IllegalStateException) {
        SyncNotifications(context).fallback(volumeUuid, driveId)
    } catch (_: SecurityException) {
        SyncNotifications(context).fallback(volumeUuid, driveId)
    }
}

/**
 * Backup and restore differ only in the action string.
 */
fun startBackupFor(context: Context, volumeUuid: String, driveId: String) =
    startSyncFor(context, SyncService.ACTION_BACKUP, volumeUuid, driveId)

fun startRestoreFor(context: Context, volumeUuid: String, driveId: String) =
    startSyncFor(context, SyncService.ACTION_RESTORE, volumeUuid, driveId)

fun startCancelFor(context: Context) {
    val intent = Intent(context, SyncService::class.java).setAction(SyncService.ACTION_CANCEL)
    try {
        context.startService(intent)
    } catch (_: IllegalStateException) {
        // Serviço não pôde ser iniciado: nada a cancelar, no-op.
    } catch (_: SecurityException) {
        // Serviço inacessível: no-op.
    }
}
