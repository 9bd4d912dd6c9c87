/*
 * Exercises DataStoreSettingsStore from end to end. It covers device-id creation, partial updates
 * through update and the dedicated selection setters, and adoptDeviceIdWithFolderSelection, which
 * sets the device id, folder selection and USB categories together. Everything runs in one test
 * because the DataStore keeps its state across tests.
 */
package com.brivarix.app.data.settings

import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.SelectionMode
import com.brivarix.app.core.model.UsbCategorySelection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    /** One test: the DataStore is a process-wide singleton, so its state carries over between tests. */
    @Test
    fun updatesKeepEveryFieldAndAdoptionTakesTheDrivesDeviceAndSelection() = runBlocking {
        val store = DataStoreSettingsStore(app)
        val id = store.ensureDeviceId()
        // ensureDeviceId is idempotent: a second call returns the stored id instead of creating
        // another.
        assertEquals(id, store.ensureDeviceId())

        store.update { it.copy(usbMirroringEnabled = true, libraryUseAllFolders = true, homonymConflict = true) }
        store.updateUsbCategorySelection(UsbCategorySelection(photos = true, audio = true, chosen = true))
        // A SELECTED_FOLDERS selection that lists no folders is refused, and the call returns
        // false.
        assertFalse(store.updateFolderSelection(FolderSelection(SelectionMode.SELECTED_FOLDERS, emptyList())))
        var settings = store.settings.first()
        assertEquals(id, settings.deviceId)
        assertTrue(settings.usbMirroringEnabled && settings.libraryUseAllFolders && settings.homonymConflict)
        // A field not named in the copy keeps its default, so update changes only what the lambda
        // sets.
        assertFalse(settings.libraryUseAllAudioFolders)
        assertTrue(settings.usbCategorySelection.audio && settings.usbCategorySelection.chosen)

        val folders = FolderSelection(SelectionMode.SELECTED_FOLDERS, listOf("DCIM/Camera"))
        // A parent-directory segment in a folder path makes adoption return false; only the next
        // call's id is expected afterwards.
        assertFalse(store.adoptDeviceIdWithFolderSelection("other", FolderSelection(SelectionMode.SELECTED_FOLDERS, listOf("../x"))))
        assertTrue(store.adoptDeviceIdWithFolderSelection("adopted", folders, UsbCategorySelection(videos = true, chosen = true)))
        settings = store.settings.first()
        assertEquals("adopted", settings.deviceId)
        assertEquals(folders, settings.folderSelection)
        // The usbMirroringEnabled flag set by the earlier update is still on after adoption.
        assertTrue(settings.usbCategorySelection.videos && settings.usbMirroringEnabled)
        // After adoption, ensureDeviceId returns the adopted id rather than the one it first
        // created.
        assertEquals("adopted", store.ensureDeviceId())
    }
}
