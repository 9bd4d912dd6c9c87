package com.brivarix.app.remote

import kotlinx.coroutines.flow.Flow

/**
 * Persists the remote-access settings and their enrollment state.
 */
interface RemoteSettingsStore {
    val settings: Flow<RemoteSettings>
    suspend fun setEnabled(enabled: Boolean)
    suspend fun setEnrollment(state: EnrollmentState)
    suspend fun markEnrollmentMigratedFase027()
    suspend fun markRemoteSchedulingMigratedFase028()
    suspend fun setRemoteSchedulingVersion(version: Int)
    suspend fun setCachedPolicy(policy: String, revision: Long)
    suspend fun setLastAppliedRetryRevision(revision: Long)
    /**
     * Omitted documents, audio and messenger-media flags arrive as false, not null, so leaving
     * them out does not mean "not yet cached".
     */
    suspend fun setCachedMediaPolicy(
        photos: Boolean,
        videos: Boolean,
        revision: Long,
        documents: Boolean = false,
        audio: Boolean = false,
        messengerMedia: Boolean = false,
    )
    suspend fun setLastNightlyBatchLocalDate(localDate: String)
    suspend fun setLastReconcileAtMs(atMs: Long)
    suspend fun setLastAppliedWorkerRecoveryRevision(revision: Long)
    /**
     * Takes seconds, whereas setLastReconcileAtMs takes milliseconds; do not mix the two clocks.
     */
    suspend fun recordWatchdogRecovery(atSeconds: Long)
}
