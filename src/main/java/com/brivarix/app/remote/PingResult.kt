package com.brivarix.app.remote

import kotlinx.serialization.Serializable

/**
 * What the server reported.
 */
@Serializable
data class PingResult(
    val serverTimeEpochSeconds: Long,
    val deviceId: String,
    val folderName: String,
    val limits: RemoteLimits,
    val policy: String,
    val policyRevision: Long,
    /** Server-side pause flag. */
    val paused: Boolean = false,
    val retryRevision: Long,
    val media: MediaPolicyFromPing,
    val workerRecoveryRevision: Long = 0L,
    /** Server capabilities; empty set when absent. */
    val capabilities: Set<String> = emptySet(),
    /** Root folder name, if reported. */
    val rootFolder: String? = null,
)
