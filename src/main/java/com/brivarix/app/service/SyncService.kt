package com.brivarix.app.service

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Environment
import android.os.IBinder
import com.brivarix.app.BrivaRixApp
import com.brivarix.app.core.model.DeviceIdentity
import com.brivarix.app.core.model.DriveRef
import com.brivarix.app.core.model.FailReason
import com.brivarix.app.core.model.RunState
import com.brivarix.app.core.model.UsbCategoryResolver
import com.brivarix.app.data.drive.DriveMarker
import com.brivarix.app.data.drive.DriveWritability
import com.brivarix.app.data.drive.FileDriveFs
import com.brivarix.app.data.drive.WritabilityResult
import com.brivarix.app.data.history.UsbHistoryGateDecision
import com.brivarix.app.data.history.resolveUsbHistoryGate
import com.brivarix.app.data.index.ConfigMirror
import com.brivarix.app.data.index.IndexStore
import com.brivarix.app.data.index.schema.DriveDeviceV1
import com.brivarix.app.data.index.schema.DriveMarkerV1
import com.brivarix.app.data.media.AndroidDeviceFileChecker
import com.brivarix.app.data.media.AndroidDeviceWriter
import com.brivarix.app.data.media.MediaStoreAudioScanner
import com.brivarix.app.data.media.MediaStoreDocumentScanner
import com.brivarix.app.data.media.MediaStoreVideoScanner
import com.brivarix.app.data.media.MessengerMediaScanner
import com.brivarix.app.data.media.scanEnabledUsbCategories
import com.brivarix.app.data.settings.resolvedDeviceName
import com.brivarix.app.domain.BackupPlanner
import com.brivarix.app.domain.BackupRunner
import com.brivarix.app.domain.IndexRebuilder
import com.brivarix.app.domain.OrphanPartCleaner
import com.brivarix.app.domain.RestorePlanner
import com.brivarix.app.domain.RestoreRunner
import com.brivarix.app.ui.isTerminalRunState
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Runs the USB jobs in the foreground, one at a time: a backup of a marked drive (BACKUP_AUTO), a
 * restore from it (RESTORE), and the cancel of the running one (CANCEL). Every state goes to
 * [com.brivarix.app.AppGraph.publishJobState]; the service stops itself when idle.
 */
class SyncService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cancelled = AtomicBoolean(false)
    @Volatile private var job: Job? = null

    private val graph get() = (application as BrivaRixApp).appGraph

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (val action = intent?.action) {
            ACTION_BACKUP, ACTION_RESTORE -> {
                startForeground(
                    SyncNotifications.PROGRESS_NOTIFICATION_ID,
                    SyncNotifications(this).progress(0, 0, ""),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                )
                val volumeUuid = intent.getStringExtra(EXTRA_VOLUME_UUID)
                val driveId = intent.getStringExtra(EXTRA_DRIVE_ID)
                if (job?.isActive != true && volumeUuid != null && driveId != null) {
                    cancelled.set(false)
                    job = scope.launch {
                        try {
                            runJob(action == ACTION_BACKUP, volumeUuid, driveId)
                        } finally {
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                        }
                    }
                } else if (job?.isActive != true) {
                    stopSelf(startId)
                }
            }
            ACTION_CANCEL ->
                if (job?.isActive == true) {
                    cancelled.set(true)
                    graph.publishJobState(RunState.Cancelling)
                } else {
                    stopSelf(startId)
                }
            else -> if (job?.isActive != true) stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        cancelled.set(true)
        super.onDestroy()
    }

    private suspend fun runJob(backup: Boolean, volumeUuid: String, driveId: String) {
        val notifications = SyncNotifications(this)
        // The runners' own end states are held back: the job's end is published once, after the
        // history and the marker are written.
        val publish: (RunState) -> Unit = { state ->
            if (!isTerminalRunState(state)) graph.publishJobState(state)
            when (state) {
                is RunState.Copying -> notifications.updateProgress(state.done, state.total, state.currentName)
                is RunState.Verifying -> notifications.updateProgress(state.done, state.total, state.currentName)
                else -> Unit
            }
        }
        val result = try {
            val ref = graph.volumeDetector.listRemovableMounted().firstOrNull { it.volumeUuid == volumeUuid }
            if (ref == null) {
                RunState.Failed(FailReason.DriveDisconnected)
            } else if (backup) {
                backup(ref, driveId, publish)
            } else {
                restore(ref, driveId, publish)
            }
        } catch (e: Exception) {
            RunState.Failed(FailReason.Unknown(e.message ?: e.javaClass.simpleName))
        }
        graph.publishJobState(result)
        when (result) {
            is RunState.Finished -> notifications.summary(result.copied, result.aliased, result.failed)
            is RunState.Failed -> notifications.failure(result.reason)
            else -> Unit
        }
    }

    /** The marker of a drive marked with [driveId], or the reason the job can't use the drive. */
    private fun markedDrive(ref: DriveRef, driveId: String): Pair<DriveMarkerV1?, FailReason?> {
        if (DriveWritability.check(ref) !is WritabilityResult.Writable) {
            return null to if (Environment.isExternalStorageManager()) FailReason.WriteDenied else FailReason.StorageAccessRevoked
        }
        val marker = DriveMarker.load(FileDriveFs(ref.mountPath))
        if (marker?.driveId != driveId) return null to FailReason.Unknown("A marca do drive não confere.")
        return marker to null
    }

    private suspend fun backup(ref: DriveRef, driveId: String, publish: (RunState) -> Unit): RunState {
        val startedAt = nowIso()
        val (marker, refused) = markedDrive(ref, driveId)
        if (marker == null) return RunState.Failed(refused!!)
        val fs = FileDriveFs(ref.mountPath)
        val deviceId = graph.settingsStore.ensureDeviceId()
        val settings = graph.settingsStore.settings.first()
        val known = marker.devices.firstOrNull { it.deviceId == deviceId }
        val folderName = known?.folderName ?: DeviceIdentity(deviceId, settings.resolvedDeviceName()).folderName
        val appVersion = appVersion()
        val index = runCatching { IndexStore.load(fs, deviceId) }.getOrNull()
            ?: IndexRebuilder.rebuild(fs, deviceId, folderName, appVersion, nowIso())
        OrphanPartCleaner.cleanup(fs, folderName)

        publish(RunState.Scanning(0))
        val resolver = contentResolver
        val candidates = scanEnabledUsbCategories(
            UsbCategoryResolver.resolve(settings.usbCategorySelection),
            { graph.mediaStoreScanner.scan() },
            { MediaStoreVideoScanner(resolver).scan() },
            { MediaStoreDocumentScanner(resolver).scan() },
            { MediaStoreAudioScanner(resolver).scan() },
            { MessengerMediaScanner().scan() },
        )
        publish(RunState.Scanning(candidates.size))
        publish(RunState.Planning(candidates.size))
        val plan = BackupPlanner.plan(
            candidates, settings.folderSelection, index,
            { fs.exists("${FileDriveFs.CONTROL_ROOT}/$folderName/$it") },
            { checked, total -> publish(RunState.CheckingExisting(checked, total)) },
            cancelled::get,
        )
        val verify = runCatching { ConfigMirror.load(fs, deviceId)?.verifyAfterCopy }.getOrNull() ?: true
        val result = if (cancelled.get()) {
            RunState.Cancelled
        } else {
            BackupRunner(fs, graph.photoOpener, folderName, appVersion, verify).run(deviceId, plan, index, cancelled::get, publish)
        }

        val confirmed = runCatching { IndexStore.load(fs, deviceId) }.getOrNull()
        val decision = resolveUsbHistoryGate(result, confirmed, driveId, ref.label, startedAt, nowIso(), ref.mountPath.usableSpace)
        if (decision is UsbHistoryGateDecision.Record) graph.usbHistoryStore.recordExecution(decision.input)
        if (result is RunState.Finished) {
            val now = nowIso()
            DriveMarker.save(
                fs,
                DriveMarker.withDevice(
                    marker,
                    known?.copy(lastSyncAt = now)
                        ?: DriveDeviceV1(deviceId, settings.resolvedDeviceName(), folderName, firstSeenAt = now, lastSyncAt = now),
                ),
            )
        }
        return result
    }

    private suspend fun restore(ref: DriveRef, driveId: String, publish: (RunState) -> Unit): RunState {
        val (marker, refused) = markedDrive(ref, driveId)
        if (marker == null) return RunState.Failed(refused!!)
        val fs = FileDriveFs(ref.mountPath)
        val deviceId = graph.settingsStore.ensureDeviceId()
        val folderName = marker.devices.firstOrNull { it.deviceId == deviceId }?.folderName
            ?: return RunState.Failed(FailReason.Unknown("Este aparelho não tem backup neste drive."))
        val index = IndexStore.load(fs, deviceId)
            ?: return RunState.Failed(FailReason.Unknown("Este aparelho não tem backup neste drive."))
        val plan = RestorePlanner.plan(index, AndroidDeviceFileChecker())
        return RestoreRunner(fs, AndroidDeviceWriter(this), folderName).run(plan.toRestore, cancelled::get, publish)
    }

    private fun appVersion(): String =
        runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "unknown"

    private fun nowIso(): String = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    companion object {
        const val ACTION_BACKUP = "com.brivarix.app.action.BACKUP_AUTO"
        const val ACTION_RESTORE = "com.brivarix.app.action.RESTORE"
        const val ACTION_CANCEL = "com.brivarix.app.action.CANCEL"
        const val EXTRA_VOLUME_UUID = "com.brivarix.app.extra.VOLUME_UUID"
        const val EXTRA_DRIVE_ID = "com.brivarix.app.extra.DRIVE_ID"
    }
}
