/*
 * Rebuilds background work: it logs the recovery, cancels the known sync and nightly work,
 * reschedules periodic sync and the charging and idle nightly batches, then enqueues one sync.
 */
package com.brivarix.app.remote

import android.content.Context

suspend fun recoverRemoteWorkers(
    context: Context,
    source: String = "?"
) {
    RemoteBlackBox.log(
        RemoteBlackBox.EVENTS,
        "recover_workers",
        "source" to source,
        "cancels" to "sync,sync-periodic,nightly-charging,nightly-idle",
        "keepsAlarmWork" to true
    )
    RemoteSyncWorker.cancelAllKnownWork(context)
    NightlyMediaBatchWorker.cancelAllAwait(context)
    RemoteSyncWorker.schedulePeriodicAwait(context)
    NightlyMediaBatchWorker.scheduleChargingAwait(context)
    NightlyMediaBatchWorker.scheduleIdleAwait(context)
    RemoteSyncWorker.enqueueAwait(context)
}

/**
 * Only a strictly newer revision applies, so a repeat (5 after 5) or an older revision returns
 * false.
 */
fun shouldApplyWorkerRecovery(
    receivedRevision: Long,
    lastAppliedRevision: Long
): Boolean = receivedRevision > lastAppliedRevision
