/*
 * Drives remote backup end to end on Robolectric against RemoteServerStandIn. Each test starts
 * from an enrolled device, adds photos to FakeMediaStore and runs passes through prepareRemoteRun
 * and processRemoteQueue, the two steps the worker takes. Results are read from three places: the
 * queue file the pass persists, the byte and upload records RemoteServerStandIn keeps, and
 * RemoteStatus.state. Since RemoteServerStandIn keeps state between tests, byte checks compare
 * differences in bytesReceived instead of totals, and photos carry random bytes so no upload
 * matches an earlier one.
 */
package com.brivarix.app.remote

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.provider.MediaStore
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.SelectionMode
import com.brivarix.app.data.settings.DataStoreSettingsStore
import com.brivarix.app.testing.Devices
import com.brivarix.app.testing.FakeMediaStore
import com.brivarix.app.testing.Workers
import com.brivarix.stubs.remote.RemoteServerStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.ZoneOffset
import java.util.UUID
import java.time.ZonedDateTime
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class RemoteSyncTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app: Context = RuntimeEnvironment.getApplication()
    private val settings = DataStoreRemoteSettingsStore(app)

    @Before
    fun setUp() = runBlocking {
        // Order matters here: WorkManager, the server, phone storage and the media provider are
        // all in place before the enroll worker runs at the end of setUp.
        Workers.initWorkManager(app)
        RemoteServerStandIn.start()
        Devices.phoneStorage(tmp.newFolder("phone"))
        FakeMediaStore.install()
        // Each test enrolls a device of its own, as the stand-in keeps what earlier tests did.
        DataStoreSettingsStore(app).adoptDeviceId(UUID.randomUUID().toString())
        DataStoreSettingsStore(app).updateFolderSelection(FolderSelection(SelectionMode.ALL_PHOTOS))
        // Enrollment must succeed here, since every test relies on a saved credential and the
        // ENROLLED state.
        assertEquals(ListenableWorker.Result.success(), Workers.run<RemoteEnrollWorker>(app))
    }

    /** A photo of [size] random bytes, so no other test's upload is a duplicate of it. */
    private fun photo(name: String, size: Int = 600 * 1024) =
        FakeMediaStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/$name", Random.nextBytes(size), "image/jpeg")

    /**
     * Reads the queue straight from the file the pass persists, so the assertions see what a later
     * pass would load.
     */
    private fun queue() = RemoteQueueStore(File(app.filesDir, RemoteSyncWorker.QUEUE_FILE_NAME)).load()

    /**
     * Runs one pass in this thread instead of through WorkManager. A Stop preparation returns its
     * result as is, and a Ready one processes the queue. isStopped is handed to the processor, so
     * a test can cut a pass short.
     */
    private fun pass(isStopped: () -> Boolean = { false }): ListenableWorker.Result = runBlocking {
        when (val preparation = prepareRemoteRun(app)) {
            is RemoteRunPreparation.Stop -> preparation.result
            is RemoteRunPreparation.Ready -> processRemoteQueue(app, preparation, isStopped, ::isEligibleForScan, ::isEligibleForNormalUpload)
        }
    }

    @Test
    fun enrollmentStoresTheCredentialAndEnablesRemoteBackup() = runBlocking {
        val credential = AndroidRemoteCredentialStore(app).load()!!
        assertEquals(DataStoreSettingsStore(app).ensureDeviceId(), credential.deviceId)
        assertEquals(32, credential.secret.size)
        val remote = settings.settings.first()
        assertTrue(remote.enabled)
        assertEquals(EnrollmentState.ENROLLED, remote.enrollment)
        // Enrollment leaves an alarm scheduled; only its presence is checked.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        val work = WorkManager.getInstance(app)
        // The unique sync work is cancelled first, so the ENQUEUED state seen after adding a photo
        // comes from the media change and not from enrollment.
        work.cancelUniqueWork(RemoteSyncWorker.WORK_NAME).result.get()
        photo("new.jpg")
        // Idling the main looper delivers the content change that FakeMediaStore.add notified.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(RemoteSyncWorker.WORK_NAME).get().single().state)

        // Enrolling a revoked id with the bootstrap key yields Revoked. The same call with a
        // different key yields Rejected, which maps to the UNAVAILABLE enrollment state.
        RemoteServerStandIn.revoke("refused-device")
        val bootstrap = decodeFixedHexOrNull(ENROLL_BOOTSTRAP_KEY_HEX, 32)!!
        assertEquals(RemoteEnrollOutcome.Revoked, HttpRemoteEnrollGateway().enroll(bootstrap, credential.endpoint, "refused-device", "x", RootFolderPolicy.ROOT_FOLDER))
        assertEquals(RemoteEnrollOutcome.Rejected, HttpRemoteEnrollGateway().enroll(ByteArray(32), credential.endpoint, "unsigned-device", "x", RootFolderPolicy.ROOT_FOLDER))
        assertEquals(EnrollmentState.UNAVAILABLE, enrollmentStateFor(RemoteEnrollOutcome.Rejected))
    }

    @Test
    fun aPassUploadsThePhotosInChunksAndASecondPassSendsNothingNew() {
        photo("a.jpg")
        photo("b.jpg", 1000)
        // A video is added alongside the photos, but after the pass it is still QUEUED and none of
        // its 2000 bytes reach the server.
        FakeMediaStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/c.mp4", Random.nextBytes(2000), "video/mp4")
        val before = RemoteServerStandIn.bytesReceived

        assertEquals(ListenableWorker.Result.success(), pass())
        val sent = queue()
        assertEquals(listOf("STORED", "STORED"), sent.filter { it.mediaType == "PHOTO" }.map { it.state })
        assertEquals("QUEUED", sent.single { it.mediaType == "VIDEO" }.state)
        assertTrue(sent.filter { it.state == "STORED" }.all { it.driveFileId in RemoteServerStandIn.stored.values })
        // Only the two photos' bytes arrive: 614400 + 1000 = 615400.
        assertEquals(600L * 1024 + 1000, RemoteServerStandIn.bytesReceived - before)
        // The status counts match the queue: two stored photos, no failures and the one pending
        // video.
        assertEquals(RemoteRunStatus.Finished(stored = 2, failed = 0, pending = 1), RemoteStatus.state.value)

        // A second pass adds no bytes and leaves every queue state as it was, so stored items are
        // not sent again.
        pass()
        assertEquals(600L * 1024 + 1000, RemoteServerStandIn.bytesReceived - before)
        assertEquals(sent.map { it.state }, queue().map { it.state })
    }

    @Test
    fun anInterruptedUploadResumesFromTheServersRange() {
        photo("long.jpg")
        val before = RemoteServerStandIn.bytesReceived
        // isStopped turns true as soon as any byte has arrived, so the pass stops after its first
        // chunk.
        pass(isStopped = { RemoteServerStandIn.bytesReceived > before })
        val interrupted = queue().single()
        assertEquals("UPLOADING", interrupted.state)
        // bytesSent holds the first 256 KiB chunk, 262144 of the photo's 614400 bytes.
        assertEquals(256L * 1024, interrupted.bytesSent)

        pass()
        assertEquals("STORED", queue().single().state)
        // The total received equals the file size exactly, so the second pass sent only the
        // remaining 352256 bytes and did not start over.
        assertEquals(600L * 1024, RemoteServerStandIn.bytesReceived - before)
    }

    @Test
    fun reconcileRequeuesWhatTheServerLacks() = runBlocking {
        photo("lost.jpg", 2000)
        pass()
        val stored = queue().single()
        // The server forgets the upload while the queue still records it as STORED.
        RemoteServerStandIn.forget(stored.uploadId!!)
        // Resetting the last reconcile time makes the next pass reconcile, which finds the upload
        // missing and queues it again.
        settings.setLastReconcileAtMs(0)

        pass()
        val again = queue().single()
        assertEquals("STORED", again.state)
        // Finding the new upload id among the server's stored uploads shows the photo was sent
        // again, not just marked STORED.
        assertTrue(again.uploadId!! in RemoteServerStandIn.stored)
    }

    @Test
    fun theHeartbeatReportsQueueHealthAndARevokedDeviceIsBlocked() = runBlocking {
        photo("h.jpg", 500)
        pass()
        assertEquals(ListenableWorker.Result.success(), Workers.run<RemoteHeartbeatWorker>(app))
        // The heartbeat carries queue health as JSON text, and the one stored photo appears as a
        // sent count of 1.
        assertTrue(RemoteServerStandIn.lastQueueHealth!!.contains("\"sent\":1"))

        // After the server revokes this device, the next pass reports RootFolderBlocked with
        // NO_FRESH_PING, and the new photo stays out of the queue, which still holds only the
        // first.
        RemoteServerStandIn.revoke(AndroidRemoteCredentialStore(app).load()!!.deviceId)
        photo("blocked.jpg", 500)
        pass()
        assertEquals(RemoteRunStatus.RootFolderBlocked(RootFolderBlockReason.NO_FRESH_PING), RemoteStatus.state.value)
        assertEquals(1, queue().size)
    }

    @Test
    fun theNightlyBatchRunsOnlyInsideItsGate() {
        // Builds a time at the given hour on a fixed UTC day; the day strings passed below are
        // that day or the one before it.
        fun at(hour: Int) = ZonedDateTime.of(2026, 12, 17, hour, 30, 0, 0, ZoneOffset.UTC)
        // Each case changes one argument from the proceeding case: the first boolean gates on
        // Wi-Fi, the second on nightly being enabled, then come a continuation value, the time and
        // the last claimed day. Hour 9 falls outside the window, while hour 2 is inside it.
        assertEquals(NightlyBatchGate.SkipOutsideWindow, resolveNightlyBatchGate(true, true, 0, at(9), null))
        assertEquals(NightlyBatchGate.SkipNoWifi, resolveNightlyBatchGate(false, true, 0, at(2), null))
        assertEquals(NightlyBatchGate.SkipNightlyDisabled, resolveNightlyBatchGate(true, false, 0, at(2), null))
        assertEquals(NightlyBatchGate.SkipAlreadyRanToday, resolveNightlyBatchGate(true, true, 0, at(2), "2026-12-17"))
        // A non-zero continuation value proceeds even when today is already claimed, while a claim
        // from the day before lets this run claim today.
        assertEquals(NightlyBatchGate.ProceedContinuation, resolveNightlyBatchGate(true, true, 1, at(2), "2026-12-17"))
        assertEquals(NightlyBatchGate.ClaimAndProceed(true), resolveNightlyBatchGate(true, true, 0, at(2), "2026-12-16"))

        // With every condition true the upload is enqueued; no pending work, or a screen state
        // that is unknown (null), stops it.
        val night = NightlyAlarmSnapshot(withinWindow = true, charging = true, screenInteractive = false, unmeteredNetwork = true, hasPendingWork = true)
        assertTrue(shouldEnqueueNightlyUpload(night))
        assertTrue(!shouldEnqueueNightlyUpload(night.copy(hasPendingWork = false)))
        assertTrue(!shouldEnqueueNightlyUpload(night.copy(screenInteractive = null)))

        // The charging trigger does not wait for the device to go idle as well.
        runBlocking { NightlyMediaBatchWorker.scheduleChargingAwait(app) }
        val charging = WorkManager.getInstance(app).getWorkInfosForUniqueWork(NIGHTLY_CHARGING_SPEC.uniqueWorkName).get().single().constraints
        assertTrue(charging.requiresCharging() && !charging.requiresDeviceIdle())
    }
}
