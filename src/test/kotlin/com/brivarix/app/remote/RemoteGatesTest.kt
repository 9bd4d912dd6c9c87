/*
 * Covers the decisions made before a remote upload run. resolveRemoteAdmission combines a fresh
 * ping, or the failure that replaced it, with cached RemoteSettings. resolvePolicyGate chooses
 * between a fresh and a cached deletion policy, and runRemoteSchedulingStartup decides which work
 * to schedule. RecordingScheduler logs each scheduler call by name so the tests can assert the
 * exact sequence.
 */
package com.brivarix.app.remote

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteGatesTest {
    /**
     * Baseline ping: policy reupload at revision 2, not paused, advertising the root-folder
     * capability with the expected root folder; each test changes one argument.
     */
    private fun ping(policy: String = "reupload", paused: Boolean = false, rootFolder: String? = RootFolderPolicy.ROOT_FOLDER) = PingResult(
        serverTimeEpochSeconds = 1, deviceId = "d", folderName = "f", limits = RemoteLimits(1000, setOf("image/jpeg")),
        policy = policy, policyRevision = 2, paused = paused, retryRevision = 0,
        media = MediaPolicyFromPing(photos = true, videos = false, revision = 1),
        capabilities = setOf(RootFolderPolicy.CAPABILITY), rootFolder = rootFolder,
    )

    @Test
    fun admissionBlocksPausesOrProceedsAsThePingSays() {
        val settings = RemoteSettings(enabled = true, enrollment = EnrollmentState.ENROLLED, cachedDeletionPolicy = "respect", cachedPolicyRevision = 1)
        // A valid fresh ping proceeds with its own policy and revision, not the cached respect at
        // revision 1. The last flag is true here, while the cache fallback in the next test gives
        // false.
        assertEquals(RemoteRunAdmission.Proceed("reupload", 2, true), resolveRemoteAdmission(ping(), null, settings))
        assertEquals(RemoteRunAdmission.Paused, resolveRemoteAdmission(ping(paused = true), null, settings))
        // A root folder other than the expected one blocks the run with ROOT_FOLDER_MISMATCH.
        assertEquals(
            RemoteRunStatus.RootFolderBlocked(RootFolderBlockReason.ROOT_FOLDER_MISMATCH),
            (resolveRemoteAdmission(ping(rootFolder = "Other"), null, settings) as RemoteRunAdmission.Blocked).status,
        )
        // The policy delete is refused as an invalid fresh response.
        assertEquals(
            RemoteRunStatus.PolicyBlocked(PolicyGateBlockReason.INVALID_FRESH_RESPONSE),
            (resolveRemoteAdmission(ping(policy = "delete"), null, settings) as RemoteRunAdmission.Blocked).status,
        )
        // With no ping, admission is blocked for lack of a fresh ping, even though the policy gate
        // alone falls back to the cache on a network failure.
        val noPing = resolveRemoteAdmission(null, RemoteFailReason.NetworkUnavailable, settings) as RemoteRunAdmission.Blocked
        assertEquals(RemoteRunStatus.RootFolderBlocked(RootFolderBlockReason.NO_FRESH_PING), noPing.status)
    }

    @Test
    fun thePolicyGateFallsBackToTheCacheOnlyOnTransientFailures() {
        // Network unavailability uses the cached policy with the flag false. An HTTP 503 with no
        // cache blocks, and a revoked device or a replay blocks even when a cache exists.
        assertEquals(PolicyGateDecision.Proceed("respect", 1, false), resolvePolicyGate(null, RemoteFailReason.NetworkUnavailable, "respect", 1))
        assertEquals(PolicyGateDecision.Blocked(PolicyGateBlockReason.NO_CACHE_AVAILABLE), resolvePolicyGate(null, RemoteFailReason.Unknown("HTTP 503"), null, 0))
        assertEquals(PolicyGateDecision.Blocked(PolicyGateBlockReason.DEVICE_REVOKED), resolvePolicyGate(null, RemoteFailReason.DeviceRevoked, "respect", 1))
        assertEquals(PolicyGateDecision.Blocked(PolicyGateBlockReason.SECURITY_REJECTED), resolvePolicyGate(null, RemoteFailReason.ReplayDetected, "respect", 1))
    }

    /**
     * Each override only appends its name, so comparing lists checks both which calls happen and
     * their order.
     */
    private class RecordingScheduler : RemoteWorkScheduler {
        val calls = mutableListOf<String>()
        override suspend fun schedulePeriodic() { calls += "schedulePeriodic" }
        override suspend fun scheduleNightlyCharging() { calls += "scheduleNightlyCharging" }
        override suspend fun scheduleNightlyIdle() { calls += "scheduleNightlyIdle" }
        override suspend fun updateHeartbeat() { calls += "updateHeartbeat" }
        override suspend fun updatePeriodic() { calls += "updatePeriodic" }
        override suspend fun enqueueImmediate() { calls += "enqueueImmediate" }
        override suspend fun cancelAllKnownWork() { calls += "cancelAllKnownWork" }
        override suspend fun cancelNightlyAll() { calls += "cancelNightlyAll" }
    }

    @Test
    fun schedulingStartupMigratesOnceUpdatesOnAVersionChangeAndLeavesDisabledWorkAlone() = runBlocking {
        var migrated = false
        var version = 2
        // Each call reads and updates the shared migrated and version values, so the four calls
        // below depend on running in this order.
        fun startup(scheduler: RecordingScheduler, enabled: Boolean) = runBlocking {
            scheduler.runRemoteSchedulingStartup(migrated, enabled, { migrated = true }, version, 3, { version = it })
            scheduler.calls
        }
        // First enabled start, not yet migrated: all known work is cancelled, an immediate run is
        // enqueued and periodic work is scheduled, and the stored version moves from 2 to 3.
        assertEquals(listOf("cancelAllKnownWork", "enqueueImmediate", "schedulePeriodic"), startup(RecordingScheduler(), enabled = true))
        assertTrue(migrated)
        assertEquals(3, version)
        // Once migrated and with the version current, only periodic scheduling remains.
        assertEquals(listOf("schedulePeriodic"), startup(RecordingScheduler(), enabled = true))
        version = 1
        // A stored version of 1, which differs from 3, triggers updatePeriodic and updateHeartbeat
        // instead of schedulePeriodic.
        assertEquals(listOf("updatePeriodic", "updateHeartbeat"), startup(RecordingScheduler(), enabled = true))
        // With remote work disabled, no scheduler call is made.
        assertEquals(emptyList<String>(), startup(RecordingScheduler(), enabled = false))
    }
}
