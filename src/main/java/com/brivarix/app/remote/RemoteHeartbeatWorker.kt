/*
 * Sends a periodic heartbeat when remote mode is enabled and a stored credential exists: it pings
 * the remote gateway, applies any worker-recovery revision the panel returns, then uploads a queue
 * health report. Only the ping decides the WorkManager result, success or retry, while later steps
 * log or swallow their own failures. The queue report also feeds a watchdog decision that may run
 * a local recovery through the remote settings store. The companion schedules, updates and cancels
 * one uniquely named periodic request that needs a connected network.
 */
package com.brivarix.app.remote

import android.content.Context
import android.os.Environment
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.data.settings.DataStoreSettingsStore
import com.brivarix.app.util.PermissionChecks
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Heartbeat periódico (~30 min) mientras el teléfono tenga credenciales emparejadas.
 */
class RemoteHeartbeatWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Runs on the IO dispatcher because settings, credentials, the queue file and the network are
     * all touched here; each early return chooses the result WorkManager records.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val settingsStore = DataStoreRemoteSettingsStore(applicationContext)
        val credentialStore = AndroidRemoteCredentialStore(applicationContext)

        val remoteSettings = settingsStore.settings.first()
        // A disabled remote mode reports success so WorkManager neither backs off nor retries, and
        // the periodic schedule stays in place.
        if (!remoteSettings.enabled) return@withContext Result.success()

        // A load that throws fails this run, while a null credential counts as success because
        // there is nothing to ping with.
        val credential = try {
            credentialStore.load()
        } catch (_: Exception) {
            return@withContext Result.failure()
        } ?: return@withContext Result.success()

        val gateway = HttpRemoteGateway()
        RemoteBlackBox.log(RemoteBlackBox.EVENTS, "heartbeat_start", "id" to id.toString(), "attempt" to runAttemptCount)
        // Declared outside the try so the recovery step below runs only when the ping actually
        // returned.
        var ping: PingResult? = null
        val result = try {
            ping = gateway.ping(credential)
            RemoteBlackBox.log(
                RemoteBlackBox.EVENTS,
                "heartbeat_ping_ok",
                "paused" to ping?.paused,
                "retryRevision" to ping?.retryRevision,
                "workerRecoveryRevision" to ping?.workerRecoveryRevision,
            )
            Result.success()
        } catch (e: Exception) {
            RemoteBlackBox.logThrowable(RemoteBlackBox.EVENTS, "heartbeat_ping_fail", e)
            // A ping failure requests a retry but does not skip the queue report below; this retry
            // is still what the method returns at the end.
            Result.retry()
        }

        if (ping != null && shouldApplyWorkerRecovery(
                ping.workerRecoveryRevision,
                remoteSettings.lastAppliedWorkerRecoveryRevision,
            )
        ) {
            try {
                recoverRemoteWorkers(applicationContext, "panel_revision_${ping.workerRecoveryRevision}")
                // The revision is stored only after recovery returns without throwing, so a failed
                // recovery leaves the stored revision as it was for the next heartbeat to compare
                // against.
                settingsStore.setLastAppliedWorkerRecoveryRevision(ping.workerRecoveryRevision)
            } catch (e: Exception) {
                RemoteBlackBox.logThrowable(RemoteBlackBox.EVENTS, "recover_workers_fail", e, "source" to "panel")
            }
        }

        // buildHeartbeatQueueReport already turns queue and summary failures into null, so this
        // catch mainly sees failures while assembling the device environment; the ping result is
        // returned unchanged.
        val queueReport = try {
            val queueFile = File(applicationContext.filesDir, RemoteSyncWorker.QUEUE_FILE_NAME)
            buildHeartbeatQueueReport(
                { RemoteQueueStore(queueFile).load() },
                {
                    // Read lazily inside the builder, so a failure here costs only the folder
                    // field, not the whole report.
                    DataStoreSettingsStore(applicationContext).settings.first().folderSelection
                },
                RemoteDeviceEnvironment(
                    Environment.isExternalStorageManager(),
                    "1.0.6",
                    7L,
                    PermissionChecks.isIgnoringBatteryOptimizations(applicationContext),
                    PermissionChecks.hasNotificationPermission(applicationContext),
                    PermissionChecks.batteryLevelPercent(applicationContext),
                    PermissionChecks.networkType(applicationContext),
                    RemoteDeviceDiagnosticsCollector.collect(
                        context = applicationContext,
                        watchdogLastRecoveryAtSeconds = remoteSettings.lastWatchdogRecoveryAtSeconds,
                        watchdogRecoveryCount = remoteSettings.watchdogRecoveryCount,
                    ),
                ),
            )
        } catch (_: Exception) {
            return@withContext result
        }

        try {
            // A null report skips both the upload and the watchdog check; an upload failure also
            // skips the watchdog, because both share this try.
            queueReport?.let { gateway.reportQueueHealth(credential, it) }

            queueReport?.let { report ->
                val now = ZonedDateTime.now(ZoneId.systemDefault())
                val withinPreferredWindow = NightlySchedule.isWithinPreferredWindow(now.toLocalTime())
                // Midnight is passed only inside the preferred nightly window: at 02:15 local time
                // inside the window it is the epoch second of 00:00 that day, and outside the
                // window it is null.
                val todayMidnightSeconds = if (withinPreferredWindow) {
                    val midnight = now.toLocalDate().atTime(0, 0).atZone(ZoneId.systemDefault())
                    midnight.toEpochSecond()
                } else {
                    null
                }
                // A missing queued count is treated as zero, and a stored recovery time of zero or
                // less is passed as null, meaning no earlier recovery.
                val shouldRun = shouldRunWatchdogRecovery(
                    WatchdogSnapshot(
                        report.queuedCount ?: 0,
                        report.lastStoredAtEpochSeconds,
                        remoteSettings.lastWatchdogRecoveryAtSeconds.takeIf { it > 0L },
                        todayMidnightSeconds,
                        now.toEpochSecond(),
                    ),
                )
                RemoteBlackBox.log(
                    RemoteBlackBox.EVENTS,
                    "watchdog_decision",
                    "run" to shouldRun,
                    "pending" to (report.queuedCount ?: 0),
                    "lastStoredAt" to report.lastStoredAtEpochSeconds,
                    "lastRecoveryAt" to remoteSettings.lastWatchdogRecoveryAtSeconds,
                    "withinWindow" to withinPreferredWindow,
                )
                if (shouldRun) {
                    // Uses the same epoch second the decision was made with, so the recovery is
                    // recorded at the moment that was evaluated.
                    runWatchdogRecovery(applicationContext, settingsStore, now.toEpochSecond())
                }
            }
        } catch (_: Exception) {
            // Los fallos del reporte de cola no cambian el resultado del heartbeat.
        }

        return@withContext result
    }

    companion object {
        /**
         * Shared by schedule, update and cancel, so all three act on the same unique work chain.
         */
        const val PERIODIC_WORK_NAME = "brivarix-remote-heartbeat-periodic"

        internal val PERIODIC_INTERVAL = 30L to TimeUnit.MINUTES

        internal fun buildPeriodicRequest(): PeriodicWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            return PeriodicWorkRequestBuilder<RemoteHeartbeatWorker>(
                repeatInterval = PERIODIC_INTERVAL.first,
                repeatIntervalTimeUnit = PERIODIC_INTERVAL.second,
            )
                .setConstraints(constraints)
                .build()
        }

        /**
         * KEEP leaves an already scheduled heartbeat untouched, so calling this repeatedly does
         * not reset its period.
         */
        fun schedulePeriodic(context: Context) {
            val wm = WorkManager.getInstance(context)
            wm.enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                buildPeriodicRequest(),
            )
        }

        /**
         * Re-enqueues the periodic request with UPDATE and waits for the operation to complete.
         */
        suspend fun updatePeriodicAwait(context: Context) {
            val wm = WorkManager.getInstance(context)
            // Unlike schedulePeriodic, UPDATE applies a changed interval or constraints to work
            // that is already scheduled.
            awaitOperation(
                wm.enqueueUniquePeriodicWork(
                    PERIODIC_WORK_NAME,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    buildPeriodicRequest(),
                ),
            )
        }

        /**
         * Stops future heartbeats only; stored credentials and remote settings are left as they
         * are.
         */
        fun cancelPeriodic(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
        }
    }
}

/**
 * Returns null only when the queue cannot be loaded or summarized. A failed folder lookup degrades
 * to a null folder and still yields a report; a cancelled one cancels the caller.
 */
suspend fun buildHeartbeatQueueReport(
    loadQueue: () -> List<RemoteQueueEntry>,
    folderSelection: suspend () -> FolderSelection?,
    deviceEnvironment: RemoteDeviceEnvironment
): RemoteQueueHealthReport? {
    val queueEntries = try {
        loadQueue()
    } catch (_: Exception) {
        return null
    }
    val selectedFolder = try {
        folderSelection()
    } catch (cancelled: CancellationException) {
        // Rethrown ahead of the generic catch, which would otherwise swallow it because it is
        // itself an Exception.
        throw cancelled
    } catch (_: Exception) {
        null
    }
    return try {
        summarizeQueueHealth(
            queueEntries,
            buildDeviceStateReport(deviceEnvironment, selectedFolder, null, null)
        )
    } catch (_: Exception) {
        // A failed summary also yields null, which doWork treats as nothing to report and nothing
        // to check.
        null
    }
}
