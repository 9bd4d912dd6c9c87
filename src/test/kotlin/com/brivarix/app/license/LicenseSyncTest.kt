/*
 * Drives LicenseCoordinator against a local license server started before each test, and against
 * an address that cannot be reached. State lives in DataStoreLicenseIdentityStore: syncStatusCache
 * and refreshStatus write their outcome into its record. A fixed Clock decides whether a cached
 * status may still be used after a failed refresh.
 */
package com.brivarix.app.license

import com.brivarix.stubs.license.LicenseServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class LicenseSyncTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun standIns() {
        LicenseServerStandIn.start()
    }

    @Test
    fun theStatusSyncRecordsTheServersSignedRefusal() = runBlocking {
        val identity = DataStoreLicenseIdentityStore(app)
        val coordinator = LicenseCoordinatorFactory.create(app, identity)

        // The server refuses this unregistered device, yet the sync still reports success and
        // caches the refusal: state not_registered, disabled, and no failed refresh.
        assertTrue(coordinator.syncStatusCache())
        val record = identity.read()
        assertEquals("not_registered", record.cachedState)
        assertFalse(record.cachedEnabled)
        assertFalse(record.lastRefreshFailed)
        // The record's installUuid is the same id the coordinator reports as its device id.
        assertEquals(coordinator.deviceId(), record.installUuid)
        assertNull(coordinator.paymentInfo())
        assertTrue(coordinator.payments().isEmpty())
        assertEquals(LicenseServerState.NOT_REGISTERED, coordinator.refreshStatus().state)
    }

    @Test
    fun aFailedRefreshFallsBackToTheCacheOnlyWhileItIsValid() = runBlocking {
        val identity = DataStoreLicenseIdentityStore(app)
        identity.saveConfirmedStatus(LicenseStatus(true, LicenseServerState.ACTIVE, "ok", expiresAtEpochSeconds = 2_000))
        // This configuration cannot be connected to, so every refresh below fails.
        val unreachable = LicenseConfig("https://localhost:1", null)
        // Freezes the coordinator's clock at a given epoch second so that the cached expiry of
        // 2000 can be crossed exactly.
        fun coordinatorAt(second: Long) = LicenseCoordinator(
            unreachable, identity, LicenseHttpClient(), "1.0", Clock.fixed(Instant.ofEpochSecond(second), ZoneOffset.UTC),
        )

        // One second before expiry, the cached ACTIVE status is returned and the failure is
        // recorded in lastRefreshFailed.
        assertEquals(LicenseServerState.ACTIVE, coordinatorAt(1_999).refreshStatus().state)
        assertTrue(identity.read().lastRefreshFailed)
        // At the expiry second the cache is no longer used: the status becomes disabled OFFLINE,
        // keeping the message but with no expiry, and syncStatusCache returns false.
        val offline = coordinatorAt(2_000).refreshStatus()
        assertEquals(LicenseStatus(false, LicenseServerState.OFFLINE, "ok", null), offline)
        assertFalse(coordinatorAt(2_000).syncStatusCache())
    }
}
