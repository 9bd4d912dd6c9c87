/*
 * Schedules and runs a WorkManager job that processes the remote queue, as one-time and periodic
 * unique work under fixed names. Each run logs to RemoteBlackBox and brackets itself with the
 * RemoteWorkDiagnostics beginPass and endPass calls. It then enters runSerializedRemotePass with
 * the companion's syncMutex, so passes that share that lock never overlap. Inside the lock,
 * doWorkLocked asks prepareRemoteRun whether to stop or go on, and hands a ready preparation to
 * processRemoteQueue. The companion builds the requests and enqueues, updates or cancels them,
 * with suspend variants that wait for WorkManager to finish the operation through awaitOperation.
 */
package com.brivarix.app.remote

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * WorkManager supplies the context and parameters; the id, tags and runAttemptCount read below
 * come from those parameters.
 */
class RemoteSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            RemoteBlackBox.log(
                RemoteBlackBox.EVENTS,
                "worker_start",
                "worker" to "RemoteSyncWorker",
                "id" to id.toString(),
                "attempt" to runAttemptCount,
                "periodic" to tags.contains(PERIODIC_TAG),
            )
            // Paired with endPass in the finally block, so the diagnostics pass is closed on
            // success, cancellation and failure alike.
            RemoteWorkDiagnostics.beginPass(applicationContext, "RemoteSyncWorker", id)
            runSerializedRemotePass(
                syncMutex,
                {
                    // When the lock is busy, a periodic run reports success and waits for its next
                    // interval. A one-time run instead asks WorkManager to retry later under its
                    // 30 second exponential backoff.
                    if (tags.contains(PERIODIC_TAG)) Result.success() else Result.retry()
                },
                "RemoteSyncWorker",
            ) {
                doWorkLocked()
            }.also { result ->
                RemoteBlackBox.log(
                    RemoteBlackBox.EVENTS,
                    "worker_end",
                    "worker" to "RemoteSyncWorker",
                    "id" to id.toString(),
                    "result" to result.toString(),
                )
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is logged and recorded with the stop reason, then rethrown so the
            // coroutine machinery still sees the worker as stopped.
            RemoteBlackBox.log(
                RemoteBlackBox.EVENTS,
                "worker_cancelled",
                "worker" to "RemoteSyncWorker",
                "id" to id.toString(),
                "stopReason" to stopReasonCode(stopReasonCompat()),
            )
            RemoteWorkDiagnostics.recordStop(applicationContext, "RemoteSyncWorker", id, stopReasonCompat())
            throw cancelled
        } catch (error: Exception) {
            // Any other exception is logged and rethrown, so WorkManager treats the run as failed
            // instead of this method choosing a result.
            RemoteBlackBox.logThrowable(
                RemoteBlackBox.EVENTS,
                "worker_exception",
                error,
                "worker" to "RemoteSyncWorker",
                "id" to id.toString(),
            )
            throw error
        } finally {
            RemoteWorkDiagnostics.endPass(applicationContext, "RemoteSyncWorker")
        }
    }

    /**
     * Moves the pass to the IO dispatcher. A Stop preparation returns its own result without
     * touching the queue. A Ready one is processed with isStopped polled as the stop check and the
     * two eligibility checks passed by reference.
     */
    private suspend fun doWorkLocked(): Result = withContext(Dispatchers.IO) {
        val context = applicationContext
        when (val preparation = prepareRemoteRun(context)) {
            is RemoteRunPreparation.Stop -> preparation.result
            is RemoteRunPreparation.Ready -> processRemoteQueue(
                context,
                preparation,
                { isStopped },
                ::isEligibleForScan,
                ::isEligibleForNormalUpload,
            )
        }
    }

    companion object {
        const val CHECKPOINT_FILE_NAME = "remote-upload-checkpoints.json"
        const val QUEUE_FILE_NAME = "remote-queue.json"
        const val WORK_NAME = "brivarix-remote-sync"
        const val PERIODIC_WORK_NAME = "brivarix-remote-sync-periodic"
        const val PERIODIC_TAG = "brivarix-remote-sync-periodic-tag"
        const val PERIODIC_SCHEDULE_VERSION = 3
        /**
         * One lock for the whole process, shared by every worker instance because it lives in the
         * companion; runSerializedRemotePass only tries it and never waits.
         */
        internal val syncMutex = Mutex()

        /**
         * Both the repeat interval and the initial delay of the periodic request are taken from
         * this pair.
         */
        internal val PERIODIC_INTERVAL: Pair<Long, TimeUnit> = RemoteTestMode.scanInterval

        internal fun buildEnqueueRequest(): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()
            // With exponential backoff from 30 seconds, retries wait about 30, 60, then 120
            // seconds and so on, up to WorkManager's maximum.
            return OneTimeWorkRequestBuilder<RemoteSyncWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        }

        internal fun buildPeriodicRequest(): PeriodicWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()
            val interval = PERIODIC_INTERVAL.first
            val intervalUnit = PERIODIC_INTERVAL.second
            // The initial delay equals the interval, so the first periodic run is due one interval
            // after scheduling rather than at once. For example, a 15 minute interval puts the
            // first run 15 minutes out.
            return PeriodicWorkRequestBuilder<RemoteSyncWorker>(interval, intervalUnit)
                .addTag(PERIODIC_TAG)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setInitialDelay(PERIODIC_INTERVAL.first, PERIODIC_INTERVAL.second)
                .build()
        }

        fun enqueue(context: Context) {
            // KEEP leaves an existing pending or running request under WORK_NAME in place and
            // drops this new one, so repeated calls do not stack runs.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                buildEnqueueRequest(),
            )
        }

        fun schedulePeriodic(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                buildPeriodicRequest(),
            )
        }

        suspend fun enqueueAwait(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                buildEnqueueRequest(),
            ).awaitOperation()
        }

        suspend fun schedulePeriodicAwait(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                buildPeriodicRequest(),
            ).awaitOperation()
        }

        suspend fun updatePeriodicAwait(context: Context) {
            // UPDATE changes the spec of existing periodic work in place, such as a new interval,
            // where schedulePeriodicAwait's KEEP would leave the old spec.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                buildPeriodicRequest(),
            ).awaitOperation()
        }

        fun cancelPeriodic(context: Context) {
            // Returns without waiting for the cancel to complete, unlike cancelAllKnownWork.
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK_NAME)
        }

        suspend fun cancelAllKnownWork(context: Context) {
            val workManager = WorkManager.getInstance(context)
            // Each cancel is awaited before the next, so on return both unique names have been
            // cancelled or an exception has been thrown.
            workManager.cancelUniqueWork(WORK_NAME).awaitOperation()
            workManager.cancelUniqueWork(PERIODIC_WORK_NAME).awaitOperation()
        }
    }
}

/**
 * Runs [pass] while holding [mutex]. When another execution already holds [mutex], [onBusy]
 * yields immediately instead of waiting for the running pass.
 */
suspend fun runSerializedRemotePass(
    mutex: Mutex,
    onBusy: () -> ListenableWorker.Result = { ListenableWorker.Result.retry() },
    who: String = "?",
    pass: suspend () -> ListenableWorker.Result,
): ListenableWorker.Result {
    // tryLock does not suspend; if the lock is held, the caller gets onBusy's result straight
    // away.
    if (!mutex.tryLock()) {
        val result = onBusy()
        RemoteBlackBox.log(
            RemoteBlackBox.EVENTS,
            "mutex_busy",
            "who" to who,
            "result" to result.toString(),
        )
        return result
    }
    RemoteBlackBox.log(RemoteBlackBox.EVENTS, "mutex_acquired", "who" to who)
    try {
        return pass()
    } finally {
        // Unlocking in finally frees the lock whether pass returns, throws or is cancelled;
        // without it every later pass would fall to onBusy.
        mutex.unlock()
        RemoteBlackBox.log(RemoteBlackBox.EVENTS, "mutex_released", "who" to who)
    }
}

suspend fun awaitOperation(operation: Operation) {
    val op = operation
    suspendCancellableCoroutine<Unit> { cont ->
        op.result.addListener(
            {
                try {
                    op.result.get()
                    // Resumes only while the coroutine is still waiting; after cancellation the
                    // outcome is dropped.
                    if (cont.isActive) cont.resume(Unit)
                } catch (e: Exception) {
                    if (cont.isActive) cont.resumeWithException(e)
                }
            },
            DirectExecutor,
        )
    }
}

/** [awaitOperation] in the extension form the schedulers call. */
@JvmName("awaitOperationExtension")
suspend fun Operation.awaitOperation() = awaitOperation(this)

/** Runs the operation's listener on the thread that completes it. */
private object DirectExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}
