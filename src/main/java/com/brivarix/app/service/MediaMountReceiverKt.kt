@file:JvmName("MediaMountReceiverKt")

package com.brivarix.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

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
        .putExtra("com.brivarix.app.extra.VOLUME_UUID", volumeUuid)
        .putExtra("com.brivarix.app.extra.DRIVE_ID", driveId)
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
    startSyncFor(context, "com.brivarix.app.action.BACKUP_AUTO", volumeUuid, driveId)

fun startRestoreFor(context: Context, volumeUuid: String, driveId: String) =
    startSyncFor(context, "com.brivarix.app.action.RESTORE", volumeUuid, driveId)

fun startCancelFor(context: Context) {
    val intent = Intent(context, SyncService::class.java).setAction("com.brivarix.app.action.CANCEL")
    try {
        context.startService(intent)
    } catch (_: IllegalStateException) {
        // Serviço não pôde ser iniciado: nada a cancelar, no-op.
    } catch (_: SecurityException) {
        // Serviço inacessível: no-op.
    }
}
