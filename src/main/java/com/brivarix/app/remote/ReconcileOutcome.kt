package com.brivarix.app.remote

/**
 * Pairs the queue after a reconcile with whether every reconcile call succeeded.
 */
internal data class ReconcileOutcome(
    val entries: List<RemoteQueueEntry>,
    val succeeded: Boolean,
)
