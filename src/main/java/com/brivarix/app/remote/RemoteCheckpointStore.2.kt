package com.brivarix.app.remote

import kotlinx.serialization.json.Json

private val checkpointJson = Json {
    ignoreUnknownKeys = true
    prettyPrint = false
}

/** Reapplies checkpointed entries to a freshly rebuilt queue, matching on sha256, source and size. */
fun mergeRemoteCheckpoints(
    queue: List<RemoteQueueEntry>,
    checkpoints: List<RemoteQueueEntry>,
): List<RemoteQueueEntry> {
    // With no checkpoints the incoming queue is returned untouched.
    if (checkpoints.isEmpty()) return queue
    // If several checkpoints share a sha256, the last one wins.
    val bySha = checkpoints.associateBy { it.sha256 }
    var merged = false
    val result = queue.map { fresh ->
        val existing = bySha[fresh.sha256]
        if (existing != null && existing.src == fresh.src && existing.size == fresh.size) {
            merged = true
            existing
        } else {
            fresh
        }
    }
    // When nothing matched, the original queue list is returned, not the mapped copy.
    return if (merged) result else queue
}
