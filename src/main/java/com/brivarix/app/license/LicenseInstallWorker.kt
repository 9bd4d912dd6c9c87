/*
 * Runs the license status sync in the background through WorkManager, as a one-off job and as a
 * periodic refresh. Both requests need a network connection and back off exponentially from 30
 * seconds. doWork builds a coordinator from the app graph's identity store, calls syncStatusCache
 * and asks for a retry when that returns false. Unique work names with KEEP mean that repeated
 * enqueue or schedule calls leave an already queued job in place.
 */
package com.brivarix.app.license

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brivarix.app.BrivaRixApp
import java.util.concurrent.TimeUnit

class LicenseInstallWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // This cast throws ClassCastException unless the application context is a BrivaRixApp.
        val graph = (applicationContext as BrivaRixApp).appGraph
        val coordinator = LicenseCoordinatorFactory.create(
            context = applicationContext,
            identityStore = graph.licenseIdentityStore,
        )
        // A false result makes WorkManager run this worker again after the backoff delay, starting
        // at 30 seconds and doubling with each attempt.
        val synced = coordinator.syncStatusCache()
        return if (synced) Result.success() else Result.retry()
    }

    companion object {
        const val WORK_NAME = "brivarix-license-install"
        const val PERIODIC_WORK_NAME = "brivarix-license-entitlement-refresh-periodic"

        /**
         * A count and a unit, 6 hours, used both as the repeat interval and as the first delay.
         */
        internal val PERIODIC_INTERVAL = 6L to TimeUnit.HOURS

        fun buildRequest(): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            return OneTimeWorkRequestBuilder<LicenseInstallWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        }

        fun buildPeriodicRequest(): PeriodicWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            return PeriodicWorkRequestBuilder<LicenseInstallWorker>(
                PERIODIC_INTERVAL.first,
                PERIODIC_INTERVAL.second,
            )
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setInitialDelay(PERIODIC_INTERVAL.first, PERIODIC_INTERVAL.second)
                .build()
        }

        fun enqueue(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                buildRequest(),
            )
        }

        fun schedulePeriodic(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                buildPeriodicRequest(),
            )
        }
    }
}
