/*
 * Runs the nightly media batch as periodic WorkManager work under two unique names: one needs
 * charging, the other needs charging and device idle, and both need an unmetered network. Each run
 * first resolves a gate from the test-mode window, Wi-Fi, the settings toggle and media policy,
 * the retry count, an alarm flag and the stored last-run date. A claiming run stores today's local
 * date before doing any work, so later first attempts that day without the alarm flag skip. The
 * pass then runs on the IO dispatcher under the sync worker's mutex.
 */
package com.brivarix.app.remote

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * This spec keeps the default unmetered network type and waits only for charging.
 */
internal val NIGHTLY_CHARGING_SPEC = NightlyTriggerSpec(
    uniqueWorkName = "brivarix-nightly-batch-charging",
    requiresCharging = true,
    requiresDeviceIdle = false,
)

/**
 * This spec adds the device-idle constraint on top of charging, under its own name so both
 * periodic requests can exist at once.
 */
internal val NIGHTLY_IDLE_SPEC = NightlyTriggerSpec(
    uniqueWorkName = "brivarix-nightly-batch-idle",
    requiresCharging = true,
    requiresDeviceIdle = true,
)

/**
 * Decides how [NightlyMediaBatchWorker.doWork] should proceed, in strict precedence order:
 *
 * 1. Outside the test window → [NightlyBatchGate.SkipOutsideWindow].
 * 2. Not on Wi-Fi → [NightlyBatchGate.SkipNoWifi].
 * 3. Toggle off → [NightlyBatchGate.SkipNightlyDisabled].
 * 4. [runAttemptCount] > 0 → [NightlyBatchGate.ProceedContinuation] (own prior claim exists).
 * 5. [triggeredByAlarm] is true → [NightlyBatchGate.ClaimAndProceed] with [NightlySchedule.isWithinPreferredWindow].
 * 6. Otherwise: consult [NightlySchedule.decide]:
 *    - already ran today → [NightlyBatchGate.SkipAlreadyRanToday]
 *    - run decision → [NightlyBatchGate.ClaimAndProceed]
 *
 * [triggeredByAlarm] defaults to `false`.
 */
internal fun resolveNightlyBatchGate(
    isConnectedViaWifi: Boolean,
    nightlyEnabledByPolicy: Boolean,
    runAttemptCount: Int,
    now: ZonedDateTime,
    lastRunLocalDate: String?,
    triggeredByAlarm: Boolean = false,
): NightlyBatchGate = when {
    !RemoteTestMode.withinWindow(now.toLocalTime()) -> NightlyBatchGate.SkipOutsideWindow
    !isConnectedViaWifi -> NightlyBatchGate.SkipNoWifi
    !nightlyEnabledByPolicy -> NightlyBatchGate.SkipNightlyDisabled
    // This check comes before the date check because the first attempt already stored today's
    // date. Without it, a retry with runAttemptCount 1 would end as SkipAlreadyRanToday.
    runAttemptCount > 0 -> NightlyBatchGate.ProceedContinuation
    // Alarm-triggered runs bypass the last-run date, so they claim even when another run already
    // claimed today.
    triggeredByAlarm -> NightlyBatchGate.ClaimAndProceed(
        withinPreferredWindow = NightlySchedule.isWithinPreferredWindow(now.toLocalTime()),
    )
    else -> when (val decision = NightlySchedule.decide(now, lastRunLocalDate)) {
        NightlyRunDecision.AlreadyRanToday -> NightlyBatchGate.SkipAlreadyRanToday
        is NightlyRunDecision.Run -> NightlyBatchGate.ClaimAndProceed(
            withinPreferredWindow = decision.withinPreferredWindow,
        )
    }
}

internal fun buildNightlyRequest(
    spec: NightlyTriggerSpec,
    now: ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault()),
): PeriodicWorkRequest {
    val constraints = Constraints.Builder()
        .setRequiredNetworkType(spec.networkType)
        .setRequiresCharging(spec.requiresCharging)
        .setRequiresDeviceIdle(spec.requiresDeviceIdle)
        .build()
    // WorkManager lets each 24-hour period's run start only in that period's last 6 hours. The
    // initial delay aims the first period at the next 01:00 local time: 2.5 hours when scheduled
    // at 22:30, and a full 24 hours at exactly 01:00.
    return PeriodicWorkRequestBuilder<NightlyMediaBatchWorker>(
        repeatInterval = 24,
        repeatIntervalTimeUnit = TimeUnit.HOURS,
        flexTimeInterval = 6,
        flexTimeIntervalUnit = TimeUnit.HOURS,
    )
        .setConstraints(constraints)
        .setInitialDelay(NightlySchedule.millisUntilNextPreferredWindowStart(now), TimeUnit.MILLISECONDS)
        .build()
}

/**
 * The nightly batch: inside its gate it claims the night and runs a remote pass that sends every
 * type the policy takes (the daytime lane sends only photos), in the foreground when it may.
 */
class NightlyMediaBatchWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val store = DataStoreRemoteSettingsStore(applicationContext)
        val settings = store.settings.first()
        val now = ZonedDateTime.now(ZoneId.systemDefault())
        val gate = resolveNightlyBatchGate(
            isConnectedViaWifi = AndroidWifiConnectivityChecker(applicationContext).isConnectedViaWifi(),
            nightlyEnabledByPolicy = settings.enabled && resolveMediaPolicy(null, settings)?.let(::nightlyBatchActive) == true,
            runAttemptCount = runAttemptCount,
            now = now,
            lastRunLocalDate = settings.lastNightlyBatchLocalDate,
            triggeredByAlarm = inputData.getBoolean(TRIGGERED_BY_ALARM, false),
        )
        RemoteBlackBox.log(RemoteBlackBox.EVENTS, "nightly_gate", "gate" to gate.toString())
        // The date is written before the pass, so the claim stays even if the pass later fails.
        // Every skip returns success, so WorkManager does not retry a skipped run.
        when (gate) {
            is NightlyBatchGate.ClaimAndProceed -> store.setLastNightlyBatchLocalDate(now.toLocalDate().toString())
            NightlyBatchGate.ProceedContinuation -> Unit
            else -> return Result.success()
        }
        tryPromoteRemoteWorkToForeground(
            { setForeground(RemoteForeground.info(applicationContext, id)) },
            { RemoteWorkDiagnostics.recordForegroundFailure(applicationContext, "NightlyMediaBatchWorker", id, it) },
        )
        // Sharing RemoteSyncWorker's mutex keeps this pass from overlapping any other pass that
        // holds the same lock.
        return runSerializedRemotePass(RemoteSyncWorker.syncMutex, who = "NightlyMediaBatchWorker") {
            withContext(Dispatchers.IO) {
                // A Stop preparation returns its own result. A Ready one processes the queue,
                // checks isStopped to halt, and keeps only entries whose parsed media type the
                // policy allows.
                when (val preparation = prepareRemoteRun(applicationContext)) {
                    is RemoteRunPreparation.Stop -> preparation.result
                    is RemoteRunPreparation.Ready -> processRemoteQueue(
                        applicationContext, preparation, { isStopped }, ::isEligibleForScan,
                    ) { entry, policy -> policy.allows(parsedMediaType(entry)) }
                }
            }
        }
    }

    companion object {
        const val TRIGGERED_BY_ALARM = "brivarix.nightly.triggeredByAlarm"

        suspend fun scheduleChargingAwait(context: Context) {
            // KEEP leaves an already enqueued work of this name untouched, so calling this again
            // does not restart its initial delay.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NIGHTLY_CHARGING_SPEC.uniqueWorkName, ExistingPeriodicWorkPolicy.KEEP, buildNightlyRequest(NIGHTLY_CHARGING_SPEC),
            ).awaitOperation()
        }

        suspend fun scheduleIdleAwait(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NIGHTLY_IDLE_SPEC.uniqueWorkName, ExistingPeriodicWorkPolicy.KEEP, buildNightlyRequest(NIGHTLY_IDLE_SPEC),
            ).awaitOperation()
        }

        /** Cancels both periodic triggers; the alarm's one-time work is left alone. */
        suspend fun cancelAllAwait(context: Context) {
            val workManager = WorkManager.getInstance(context)
            // The idle trigger is cancelled only after the charging cancellation completes.
            workManager.cancelUniqueWork(NIGHTLY_CHARGING_SPEC.uniqueWorkName).awaitOperation()
            workManager.cancelUniqueWork(NIGHTLY_IDLE_SPEC.uniqueWorkName).awaitOperation()
        }
    }
}
