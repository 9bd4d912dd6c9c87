/*
 * Drives MainActivity under Robolectric by what its screen shows. setUp seeds fake phone storage,
 * the fake media store, granted permissions, a battery exemption, a fresh device id and a saved
 * scope. Each UI test calls launch(), then taps and waits through Ui by visible text, and checks
 * the settings store or the activity or service intent the app started. close() tears the activity
 * down and drains the main looper between tests. The last test calls the cancel-button decision
 * directly, with no screen.
 */
package com.brivarix.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.brivarix.app.BrivaRixApp
import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.RunState
import com.brivarix.app.core.model.SelectionMode
import com.brivarix.app.core.model.UsbCategorySelection
import com.brivarix.app.data.drive.DriveMarker
import com.brivarix.app.data.drive.FileDriveFs
import com.brivarix.app.data.history.UsbExecutionInput
import com.brivarix.app.data.history.UsbExecutionStatus
import com.brivarix.app.service.SyncService
import com.brivarix.app.service.markDrive
import com.brivarix.app.testing.Devices
import com.brivarix.app.testing.FakeMediaStore
import com.brivarix.app.testing.Ui
import com.brivarix.stubs.license.LicenseServerStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.util.UUID

/** A tall screen, so each tab's content is composed whole. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1800dp")
class AppUiTest {
    /**
     * JUnit's newFolder throws on an existing name, so "phone" and "usb" (mountUsb) can each be
     * made only once per test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication() as BrivaRixApp
    /**
     * A getter, so every use reads app.appGraph afresh.
     */
    private val graph get() = app.appGraph

    @Before
    fun setUp() = runBlocking {
        Devices.phoneStorage(tmp.newFolder("phone"))
        Devices.allFilesAccess(true)
        FakeMediaStore.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // A random id per test, so no test inherits another's device identity.
        graph.settingsStore.adoptDeviceId(UUID.randomUUID().toString())
        // A saved scope with USB categories chosen; the first test clears folderSelection again to
        // bring the scope gate back.
        graph.settingsStore.updateFolderSelection(FolderSelection(SelectionMode.ALL_PHOTOS))
        graph.settingsStore.updateUsbCategorySelection(UsbCategorySelection(photos = true, chosen = true))
    }

    /**
     * Opens the app as the launcher does. The process comes to the foreground: the process
     * lifecycle is a JVM-wide singleton here, so the foreground step is sent to it directly.
     */
    private var opened: ActivityController<MainActivity>? = null

    /** Closes the app, so no frame of it is left pending for the next test. */
    @After
    fun close() {
        // Safe calls because a test that never launches leaves opened null.
        opened?.pause()?.stop()?.destroy()
        // Runs whatever the teardown posted to the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch(): Ui {
        // setup() takes the activity through create, start and resume; the controller is kept for
        // close() and for the permission answers.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened = it }.get()
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).apply {
            // The process lifecycle is shared across tests and may already be RESUMED. Dropping to
            // CREATED first makes the move to RESUMED dispatch a fresh start and resume to
            // observers.
            currentState = Lifecycle.State.CREATED
            currentState = Lifecycle.State.RESUMED
        }
        return Ui(activity)
    }

    private fun mountUsb(): File {
        val usb = tmp.newFolder("usb")
        // The id is the first nine characters of a random UUID, uppercased, e.g. "3f2a9c1e-…"
        // becomes "3F2A9C1E-".
        Devices.mountUsb(usb, UUID.randomUUID().toString().take(9).uppercase(), "PENDRIVE")
        return usb
    }

    @Test
    fun theAppStartsOnItsGatesAndTheScopeGateLeadsToTheTabs() = runBlocking {
        // With no folder chosen and all-files access off, the app opens on its access gate.
        graph.settingsStore.update { it.copy(folderSelection = FolderSelection()) }
        Devices.allFilesAccess(false)
        val ui = launch()
        ui.tap("Permitir acesso")
        // Robolectric records the settings intent instead of opening it.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(app).nextStartedActivity.action)

        // Access is now on, so waitFor's looper pumping lets the gate move on to the scope screen
        // without a tap.
        Devices.allFilesAccess(true)
        ui.waitFor("O que proteger")
        ui.tap("Salvar")
        ui.waitFor("Início")
        val settings = graph.settingsStore.settings.first()
        assertEquals(SelectionMode.ALL_PHOTOS, settings.folderSelection.mode)
        assertTrue(settings.usbCategorySelection.chosen)
    }

    @Test
    fun homeMarksTheDriveThenBacksItUp() {
        val usb = mountUsb()
        val ui = launch()
        ui.tap("Usar este drive")
        ui.waitFor("Fazer backup agora")
        // Reads the marker that "Usar este drive" wrote into the usb folder; the !! fails the test
        // if it is absent.
        val driveId = DriveMarker.load(FileDriveFs(usb))!!.driveId
        ui.tap("Fazer backup agora")
        val started = shadowOf(app).nextStartedService
        assertEquals(SyncService.ACTION_BACKUP, started.action)
        assertEquals(driveId, started.getStringExtra(SyncService.EXTRA_DRIVE_ID))
    }

    @Test
    fun restoreAsksBeforeStartingARestore() = runBlocking {
        val usb = mountUsb()
        // Marks the drive beforehand, so Restore lists it. single fails unless exactly one mounted
        // volume has this path.
        graph.markDrive(graph.volumeDetector.listRemovableMounted().single { it.mountPath == usb })
        val ui = launch()
        ui.tap("Restaurar")
        ui.tap("Restaurar deste drive")
        ui.tap("Confirmar")
        assertEquals(SyncService.ACTION_RESTORE, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun settingsOpensTheFolderEditorAppLockAndLicence() {
        // start() returns at once when already running, so calling it here is harmless.
        LicenseServerStandIn.start()
        val ui = launch()
        ui.tap("Ajustes")
        ui.tap("Editar")
        ui.waitFor("Só as pastas escolhidas")
        ui.tap("Cancelar")
        ui.tap("Ativar")
        ui.waitFor("Bloqueio do app")
        ui.waitFor("Desativado")
        // Leaves the app lock screen for settings, where the licence entry is.
        ui.back()
        ui.tap("Ver licença")
        ui.waitFor("Sem assinatura")
    }

    @Test
    fun theActivityTabShowsTheRecordedHistory() {
        graph.usbHistoryStore.recordExecution(
            UsbExecutionInput("drive-h", "PENDRIVE", "2026-12-01T10:00:00Z", "2026-12-01T10:05:00Z", UsbExecutionStatus.FINISHED, 3, 1, 0, 0, 3000, 4, 4000, 10_000),
        )
        val ui = launch()
        ui.tap("Atividade")
        // The summary expects the 3, 1 and 0 counts given to recordExecution above.
        ui.waitFor("Copiadas: 3 · Já protegidas: 1 · Falhas: 0")
    }

    @Test
    fun aMediaPermissionTurnsItsLibrarySettingOnOnlyWhenGranted() {
        runBlocking { graph.settingsStore.update { it.copy(libraryUseAllFolders = false) } }
        val ui = launch()
        // Calls the activity's callback directly, as the system does after a permission dialog.
        fun answer(result: Int) = opened!!.get().onRequestPermissionsResult(
            MainActivity.MEDIA_PERMISSION_REQUEST_CODE, arrayOf(Manifest.permission.READ_MEDIA_VIDEO), intArrayOf(result),
        )
        fun allFolders() = runBlocking { graph.settingsStore.settings.first().libraryUseAllFolders }
        answer(PackageManager.PERMISSION_DENIED)
        val until = System.currentTimeMillis() + 1_000
        // Lets the app run for a full second, so a wrongly written setting would land before
        // assertFalse reads it.
        ui.waitUntil("a second of the app running") { System.currentTimeMillis() > until }
        assertFalse(allFolders())
        answer(PackageManager.PERMISSION_GRANTED)
        ui.waitUntil("the library setting on") { allFolders() }
    }

    @Test
    fun theCancelButtonFollowsTheJob() {
        // Idle hides the button even when canCancel is true. An active Scanning shows ENABLED only
        // if canCancel, otherwise CANCELLING. Cancelling shows CANCELLING whatever canCancel is.
        assertEquals(CancelBackupButtonState.HIDDEN, decideCancelBackupButtonState(RunState.Idle, canCancel = true))
        assertEquals(CancelBackupButtonState.HIDDEN, decideCancelBackupButtonState(RunState.Cancelled, canCancel = false))
        assertEquals(CancelBackupButtonState.ENABLED, decideCancelBackupButtonState(RunState.Scanning(1), canCancel = true))
        assertEquals(CancelBackupButtonState.CANCELLING, decideCancelBackupButtonState(RunState.Scanning(1), canCancel = false))
        assertEquals(CancelBackupButtonState.CANCELLING, decideCancelBackupButtonState(RunState.Cancelling, canCancel = true))
    }
}
