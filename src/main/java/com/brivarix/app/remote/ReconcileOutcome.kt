package com.brivarix.app.remote

/**
 * Visible only within this file; pairs entries with whether reconcile succeeded.
 */
private data class ReconcileOutcome(
    val entries: List<RemoteQueueEntry>,
    val succeeded: Boolean,
)
