/*
 * Checks three stores behind remote backup on Robolectric. The first is the DataStore-backed
 * remote settings. The second is the credential store, whose saved secret depends on an Android
 * Keystore entry. The third is the pass diagnostics that flag a pass which never finished. Each
 * test writes through the public API and reads the value back, so the assertions pin what survives
 * a round trip, not how it is encoded.
 */
package com.brivarix.app.remote

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.KeyStore
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RemoteStoresTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun remoteSettingsRoundTripAndCountWatchdogRecoveries() = runBlocking {
        val store = DataStoreRemoteSettingsStore(app)
        store.setEnabled(true)
        store.setEnrollment(EnrollmentState.ROOT_FOLDER_UNSUPPORTED)
        store.setCachedMediaPolicy(photos = true, videos = false, revision = 4, audio = true)
        // The counter is read before recording, so the check below expects an increase of two
        // instead of an absolute value that earlier writes in the same process could change.
        val before = store.settings.first().watchdogRecoveryCount
        store.recordWatchdogRecovery(100)
        store.recordWatchdogRecovery(200)

        val settings = store.settings.first()
        assertTrue(settings.enabled)
        assertEquals(EnrollmentState.ROOT_FOLDER_UNSUPPORTED, settings.enrollment)
        assertEquals(true, settings.cachedBackupAudio)
        assertEquals(false, settings.cachedBackupMessengerMedia)
        assertEquals(4L, settings.cachedMediaRevision)
        // Each recovery overwrites the last timestamp, so after 100 then 200 the later value
        // remains, while the count rises by one per call.
        assertEquals(200L, settings.lastWatchdogRecoveryAtSeconds)
        assertEquals(before + 2, settings.watchdogRecoveryCount)
    }

    @Test
    fun theDeviceSecretIsStoredSealedAndComesBackOnlyThroughTheKeystore() = runBlocking {
        val store = AndroidRemoteCredentialStore(app)
        val secret = ByteArray(32) { it.toByte() }
        store.save(RemoteCredential("https://backup.example/wp-json", "device-1", secret))

        assertEquals(RemoteCredential("https://backup.example/wp-json", "device-1", secret), store.load())
        // Deleting the keystore entry while the sealed secret stays saved makes load fail outright
        // instead of returning null or bytes, so the secret cannot be read back without the key.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("brivarix_remote_secret")
        assertTrue(runCatching { store.load() }.isFailure)
        // After clear, load gives null, the empty case, which is distinct from the failure above.
        store.clear()
        assertEquals(null, store.load())
    }

    @Test
    fun aPassThatDiedAcrossAnAppUpdateIsReportedAsDuringTheUpdate() {
        // Two passes begun back to back under the same version code: the second finds the first
        // unfinished, yet the flag stays false because the installed version did not change
        // between them.
        RemoteWorkDiagnostics.beginPass(app, "RemoteSyncWorker", UUID.randomUUID())
        RemoteWorkDiagnostics.beginPass(app, "RemoteSyncWorker", UUID.randomUUID())
        assertEquals(false, RemoteWorkDiagnostics.readFacts(app).uncleanShutdownDuringUpdate)

        // Changing the installed version code before the third pass makes the unfinished second
        // pass one that began under another version, which readFacts then reports as during the
        // update.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 8
        RemoteWorkDiagnostics.beginPass(app, "RemoteSyncWorker", UUID.randomUUID())
        assertEquals(true, RemoteWorkDiagnostics.readFacts(app).uncleanShutdownDuringUpdate)
    }
}
