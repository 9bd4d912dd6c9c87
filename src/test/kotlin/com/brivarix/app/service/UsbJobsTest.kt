/*
 * Exercises USB backup end to end on Robolectric. A temp folder is mounted as a removable volume,
 * photos are added to FakeMediaStore and the drive is marked through AppGraph. Backup, restore and
 * cancel jobs are then started on SyncService and followed through graph.jobState. Other tests
 * cover the paths that start a job without the user: mount broadcasts through MountPreflight, USB
 * attach through a discovery worker, category growth, and adopting a device from the drive marker.
 * Each setUp sets a fresh device id, a volume uuid cut from a random UUID and photo selection, so
 * the marker and index on the drive belong to that test alone.
 */
package com.brivarix.app.service

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.brivarix.app.AppGraph
import com.brivarix.app.BrivaRixApp
import com.brivarix.app.shouldTriggerRemoteAfterUsb
import com.brivarix.app.core.model.DriveRef
import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.RunState
import com.brivarix.app.core.model.SelectionMode
import com.brivarix.app.core.model.UsbCategorySelection
import com.brivarix.app.data.drive.DriveMarker
import com.brivarix.app.data.drive.FileDriveFs
import com.brivarix.app.data.index.ConfigMirror
import com.brivarix.app.data.index.IndexStore
import com.brivarix.app.license.LicenseInstallWorker
import com.brivarix.app.testing.Devices
import com.brivarix.app.testing.FakeMediaStore
import com.brivarix.app.testing.Workers
import com.brivarix.app.ui.isTerminalRunState
import com.brivarix.stubs.license.LicenseServerStandIn
import android.hardware.usb.UsbManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UsbJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication() as BrivaRixApp
    private val graph: AppGraph get() = app.appGraph
    private lateinit var phone: File
    private lateinit var usb: File
    private lateinit var ref: DriveRef

    @Before
    fun setUp() = runBlocking {
        phone = tmp.newFolder("phone")
        Devices.phoneStorage(phone)
        // All-files access is granted by default; the marking test revokes it to get the Denied
        // result.
        Devices.allFilesAccess(true)
        FakeMediaStore.install()
        usb = tmp.newFolder("usb")
        // A slice of a random UUID gives each test its own volume uuid.
        ref = Devices.mountUsb(usb, UUID.randomUUID().toString().take(9).uppercase())
        graph.settingsStore.adoptDeviceId(UUID.randomUUID().toString())
        graph.settingsStore.updateFolderSelection(FolderSelection(SelectionMode.ALL_PHOTOS))
        graph.settingsStore.updateUsbCategorySelection(UsbCategorySelection(photos = true, chosen = true))
    }

    private fun photo(relPath: String, bytes: ByteArray = Random.nextBytes(2048)) =
        FakeMediaStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, relPath, bytes, "image/jpeg")

    /**
     * Reads the drive id from the marker on the drive, so it works only after the drive is marked.
     */
    private fun driveId() = DriveMarker.load(FileDriveFs(usb))!!.driveId

    /**
     * The device's backup folder as the marker names it; single() requires exactly one device in
     * the marker.
     */
    private fun folder() = File(usb, "CHUPA CABRA/" + DriveMarker.load(FileDriveFs(usb))!!.devices.single().folderName)

    /** Starts [action] on SyncService as the app does and waits for the job's last state. */
    private fun runJob(action: String, whileRunning: (ServiceController<SyncService>) -> Unit = {}): RunState {
        // Resetting to Idle first means the wait below cannot be met by the previous job's final
        // state.
        graph.publishJobState(RunState.Idle)
        val intent = Intent(app, SyncService::class.java).setAction(action)
            .putExtra(SyncService.EXTRA_VOLUME_UUID, ref.volumeUuid).putExtra(SyncService.EXTRA_DRIVE_ID, driveId())
        // create and then startCommand, as the system would call them; the job then runs while
        // this thread polls.
        val service = Robolectric.buildService(SyncService::class.java, intent).create().startCommand(0, 1)
        whileRunning(service)
        val deadline = System.currentTimeMillis() + 20_000
        // Waits up to 20 seconds for a terminal state other than Idle. Past the deadline the
        // current state is returned as is, so a caller's cast to Finished fails.
        while (!(isTerminalRunState(graph.jobState.value) && graph.jobState.value != RunState.Idle) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        // Runs whatever the job posted to the main thread before the service is destroyed.
        shadowOf(Looper.getMainLooper()).idle()
        service.destroy()
        return graph.jobState.value
    }

    @Test
    fun markingWritesTheMarkerAndMirrorAndIsRefusedWithoutWriteAccess() = runBlocking {
        // Marking writes a marker that lists this phone's device id, registers the drive under its
        // volume uuid and writes a config mirror with the photos category.
        assertEquals(MarkDriveResult.Marked, graph.markDrive(ref))
        val marker = DriveMarker.load(FileDriveFs(usb))!!
        val deviceId = graph.settingsStore.ensureDeviceId()
        assertEquals(deviceId, marker.devices.single().deviceId)
        assertEquals(marker.driveId, graph.driveRegistry.findByVolumeUuid(ref.volumeUuid)!!.driveId)
        assertTrue(ConfigMirror.load(FileDriveFs(usb), deviceId)!!.categories!!.photos)

        Devices.allFilesAccess(false)
        // The same marking through markDrive(graph, ref) is Denied once all-files access is
        // revoked.
        assertTrue(markDrive(graph, ref) is MarkDriveResult.Denied)
    }

    @Test
    fun backupNowCopiesTheFilesAndRecordsIndexAndHistoryThenOnlyWhatChanged() = runBlocking {
        photo("DCIM/Camera/a.jpg")
        photo("DCIM/Camera/b.jpg")
        graph.markDrive(ref)

        // Both photos are copied under the device folder with their relative path kept, the index
        // counts 2 files and one history execution is recorded.
        val first = runJob(SyncService.ACTION_BACKUP) as RunState.Finished
        assertEquals(2, first.copied)
        assertTrue(File(folder(), "DCIM/Camera/a.jpg").exists())
        assertEquals(2, IndexStore.load(FileDriveFs(usb), graph.settingsStore.ensureDeviceId())!!.counts.files)
        assertEquals(2, graph.usbHistoryStore.load().executions.single().copied)

        photo("DCIM/Camera/c.jpg")
        // The second run copies only the new c.jpg and adds a second history execution.
        val second = runJob(SyncService.ACTION_BACKUP) as RunState.Finished
        assertEquals(1, second.copied)
        assertEquals(2, graph.usbHistoryStore.load().executions.size)
    }

    @Test
    fun aCancelledBackupEndsCancelled() = runBlocking {
        // A hundred 64 KiB photos make the copy long enough to cancel part way through.
        repeat(100) { photo("DCIM/Camera/p$it.jpg", Random.nextBytes(64 * 1024)) }
        graph.markDrive(ref)
        // The callback waits for Copying, so the cancel arrives during the copy and not before it
        // starts.
        val result = runJob(SyncService.ACTION_BACKUP) { service ->
            while (graph.jobState.value !is RunState.Copying) Thread.sleep(1)
            // The system hands a second start to the running service.
            service.withIntent(Intent(app, SyncService::class.java).setAction(SyncService.ACTION_CANCEL)).startCommand(0, 2)
        }
        assertEquals(RunState.Cancelled, result)
    }

    @Test
    fun restoreWritesWhatThePhoneLacksAndLeavesWhatItHas() = runBlocking {
        val a = photo("DCIM/Camera/a.jpg")
        val b = photo("DCIM/Camera/b.jpg")
        graph.markDrive(ref)
        runJob(SyncService.ACTION_BACKUP)
        // a's bytes are kept before it is deleted and b is edited: restore must bring a back byte
        // for byte and leave b's new text alone.
        val original = a.readBytes()
        a.delete()
        b.writeText("edited on the phone")

        val result = runJob(SyncService.ACTION_RESTORE) as RunState.Finished
        assertTrue(result.copied >= 1)
        assertTrue(original.contentEquals(a.readBytes()))
        assertEquals("edited on the phone", b.readText())
    }

    @Test
    fun aMountedMarkedDriveStartsABackupAndUnconfiguredScopeAsksToConfigure() = runBlocking {
        graph.markDrive(ref)
        // Cleared before each of the three mount events below, so each one starts from the same
        // state for this volume.
        MountPreflight.clearHandled(ref.volumeUuid)
        val mounted = Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb))
        // The manifest declares the receiver; a registered instance takes the broadcast as the system delivers it.
        assertEquals(MediaMountReceiver::class.java.name, app.packageManager.queryBroadcastReceivers(mounted, 0).single().activityInfo.name)
        app.registerReceiver(MediaMountReceiver(), IntentFilter(Intent.ACTION_MEDIA_MOUNTED).apply { addDataScheme("file") }, Context.RECEIVER_EXPORTED)
        app.sendBroadcast(mounted)
        shadowOf(Looper.getMainLooper()).idle()
        var started: Intent? = null
        val deadline = System.currentTimeMillis() + 10_000
        // The start happens after the broadcast is handled, so the test polls for the started
        // intent for up to 10 seconds.
        while (started == null && System.currentTimeMillis() < deadline) {
            started = shadowOf(app).nextStartedService
            Thread.sleep(20)
        }
        assertEquals(SyncService.ACTION_BACKUP, started!!.action)
        assertEquals(driveId(), started.getStringExtra(SyncService.EXTRA_DRIVE_ID))

        MountPreflight.clearHandled(ref.volumeUuid)
        // An empty FolderSelection leaves the scope unconfigured, so no service starts and a
        // notification is posted instead.
        graph.settingsStore.update { it.copy(folderSelection = FolderSelection()) }
        MountPreflight.onMountEvent(app, MountEventSource.MEDIA_MOUNTED, MountTarget(volumeUuid = ref.volumeUuid))
        assertNull(shadowOf(app).nextStartedService)
        assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(1004))

        // The mounted and volume-state broadcasts come nearly at once: one backup starts.
        MountPreflight.clearHandled(ref.volumeUuid)
        graph.settingsStore.updateFolderSelection(FolderSelection(SelectionMode.ALL_PHOTOS))
        // Both events are launched together; exactly one started service is recorded, since the
        // second read of nextStartedService is null.
        listOf(MountEventSource.MEDIA_MOUNTED, MountEventSource.VOLUME_STATE_CHANGED)
            .map { launch { MountPreflight.onMountEvent(app, it, MountTarget(volumeUuid = ref.volumeUuid)) } }
            .joinAll()
        assertNotNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aPhoneAdoptsItsDeviceFromTheDrive() = runBlocking {
        graph.settingsStore.updateUsbCategorySelection(UsbCategorySelection(photos = true, videos = true, chosen = true))
        graph.markDrive(ref)
        // The marker records this device with photos and videos selected.
        val device = DriveMarker.load(FileDriveFs(usb))!!.devices.single()
        // The phone then takes a new id and a different folder selection, which adoption has to
        // replace.
        graph.settingsStore.adoptDeviceId("a-new-phone")
        graph.settingsStore.updateFolderSelection(FolderSelection(SelectionMode.SELECTED_FOLDERS, listOf("Download")))

        // Adopting copies the drive device's id, its ALL_PHOTOS selection and its category choice
        // into settings; an id the drive does not list returns false.
        assertTrue(adoptDeviceFromDrive(graph, ref, device))
        val settings = graph.settingsStore.settings.first()
        assertEquals(device.deviceId, settings.deviceId)
        assertEquals(SelectionMode.ALL_PHOTOS, settings.folderSelection.mode)
        assertTrue(settings.usbCategorySelection.videos && settings.usbCategorySelection.chosen)
        assertFalse(adoptDeviceFromDrive(graph, ref, device.copy(deviceId = "unknown")))
    }

    @Test
    fun growingTheCategoriesBacksUpTheDriveThatLacksThem() = runBlocking {
        graph.markDrive(ref)
        // Categories the drive already holds start nothing. Adding audio, which the marked drive
        // lacks, returns true and starts a backup.
        assertFalse(resolveUsbCategoryGapOnGrow(graph, ref, UsbCategorySelection(photos = true, chosen = true)))
        assertTrue(resolveUsbCategoryGapOnGrow(graph, ref, UsbCategorySelection(photos = true, audio = true, chosen = true)))
        assertEquals(SyncService.ACTION_BACKUP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun theLicenceInstallWorkerRecordsTheStandInsRefusal() = runBlocking {
        LicenseServerStandIn.start()
        // The worker still succeeds when the licence server refuses, and it records not_registered
        // as the cached state.
        assertEquals(ListenableWorker.Result.success(), Workers.run<LicenseInstallWorker>(app))
        assertEquals("not_registered", graph.licenseIdentityStore.read().cachedState)
    }

    @Test
    fun aUsbAttachQueuesTheDiscoveryThatRoutesTheNewVolumeToABackup() = runBlocking {
        graph.markDrive(ref)
        MountPreflight.clearHandled(ref.volumeUuid)
        // The attach broadcast only enqueues unique discovery work; running that worker then
        // starts the backup for the marked volume.
        UsbAttachReceiver().onReceive(app, Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(UsbAttachDiscoveryWorker.UNIQUE_WORK_NAME).get().size)

        assertEquals(ListenableWorker.Result.success(), Workers.run<UsbAttachDiscoveryWorker>(app))
        assertEquals(SyncService.ACTION_BACKUP, shadowOf(app).nextStartedService.action)
        // Expedited below Android 12, WorkManager runs it in the foreground and asks for its notification.
        assertNotNull(UsbAttachDiscoveryWorker(app, Workers.parameters(Data.EMPTY, 0)).getForegroundInfo())
    }

    @Test
    fun theRemoteSyncIsTriggeredOncePerUsbSession() {
        val session = listOf(
            RunState.Idle, RunState.Scanning(3), RunState.Planning(3), RunState.CheckingExisting(3, 3),
            RunState.Copying(1, 2, 0, 10, "a"), RunState.Verifying(1, 2, "a"), RunState.Copying(2, 2, 5, 10, "b"),
            RunState.Finished(2, 0, 1, 0, 10), RunState.Scanning(0), RunState.Copying(1, 1, 0, 1, "c"),
        )
        // Each index is checked against the state before it. Index 4 (the first Copying after
        // CheckingExisting) triggers, and so does index 9 (the Copying that follows the Scanning
        // after Finished). Index 6, a Copying after Verifying within the same session, does not.
        assertEquals(listOf(4, 9), session.indices.drop(1).filter { shouldTriggerRemoteAfterUsb(session[it - 1], session[it]) })
    }
}
