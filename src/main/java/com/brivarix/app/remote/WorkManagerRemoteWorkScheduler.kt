/*
 * Implements RemoteWorkScheduler by passing the stored Context to a suspend helper on
 * RemoteSyncWorker, RemoteHeartbeatWorker or NightlyMediaBatchWorker, with no state of its own
 * beyond that Context. Sync work can run immediately, be scheduled periodically or have its
 * periodic schedule updated. Nightly batch work is scheduled as charging or idle variants, or
 * cancelled outright.
 */
package com.brivarix.app.remote

import android.content.Context

class WorkManagerRemoteWorkScheduler(
    private val context: Context,
) : RemoteWorkScheduler {
    /**
     * RemoteSyncWorker alone decides what counts as known work here.
     */
    override suspend fun cancelAllKnownWork() {
        RemoteSyncWorker.cancelAllKnownWork(context)
    }

    override suspend fun enqueueImmediate() {
        RemoteSyncWorker.enqueueAwait(context)
    }

    override suspend fun schedulePeriodic() {
        RemoteSyncWorker.schedulePeriodicAwait(context)
    }

    override suspend fun updatePeriodic() {
        RemoteSyncWorker.updatePeriodicAwait(context)
    }

    override suspend fun updateHeartbeat() {
        RemoteHeartbeatWorker.updatePeriodicAwait(context)
    }

    override suspend fun scheduleNightlyCharging() {
        NightlyMediaBatchWorker.scheduleChargingAwait(context)
    }

    override suspend fun scheduleNightlyIdle() {
        NightlyMediaBatchWorker.scheduleIdleAwait(context)
    }

    override suspend fun cancelNightlyAll() {
        NightlyMediaBatchWorker.cancelAllAwait(context)
    }
}
