/*
 * Tests the drive marker file and the config mirror against a temporary folder through
 * FileDriveFs. It covers saving, merging devices and reading the marker back, and reporting an
 * absent or corrupt marker. It also checks that per-device config is stored and that unsafe ids
 * are rejected.
 */
package com.brivarix.app.data.drive

import com.brivarix.app.data.index.ConfigMirror
import com.brivarix.app.data.index.schema.CreatedByV1
import com.brivarix.app.data.index.schema.DeviceConfigV1
import com.brivarix.app.data.index.schema.DriveDeviceV1
import com.brivarix.app.data.index.schema.DriveMarkerV1
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class DriveMarkerTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Every field except the fixed timestamps is built from id.
     */
    private fun device(id: String) = DriveDeviceV1(id, "Phone $id", "Phone-$id", firstSeenAt = "t0", lastSyncAt = "t0")

    @Test
    fun markerUpdatesAccumulateDevicesAndReadBackTheNewestContent() {
        val fs = FileDriveFs(tmp.root)
        // Before anything is saved, an empty root reports Absent.
        assertEquals(DriveMarkerResult.Absent, DriveMarker.loadResult(fs))
        val first = DriveMarkerV1(driveId = "drive-1", label = "USB", createdAt = "t0", createdBy = CreatedByV1(version = "1.0.0"), devices = listOf(device("a")))
        DriveMarker.save(fs, first)
        DriveMarker.save(fs, DriveMarker.withDevice(first, device("b")))
        // Re-adding device a with a new lastSyncAt replaces its entry and, per the assertions,
        // moves it after b.
        DriveMarker.save(fs, DriveMarker.withDevice(DriveMarker.load(fs)!!, device("a").copy(lastSyncAt = "t1")))

        val marker = DriveMarker.load(fs)!!
        assertEquals(listOf("b", "a"), marker.devices.map { it.deviceId })
        assertEquals("t1", marker.devices.last().lastSyncAt)
        // The marker lives in the CHUPA CABRA folder, and its JSON carries the schema tag.
        assertTrue(File(tmp.root, "CHUPA CABRA/.brivarix-drive.json").readText().contains("\"schema\":\"brivarix.drive/1\""))
    }

    @Test
    fun anUnreadableMarkerIsCorruptAndTheConfigMirrorRefusesUnsafeIds() {
        val fs = FileDriveFs(tmp.root)
        File(tmp.root, "CHUPA CABRA").mkdirs()
        // Text that is not JSON makes loadResult report Corrupt, not Absent.
        File(tmp.root, "CHUPA CABRA/.brivarix-drive.json").writeText("{not json")
        assertEquals(DriveMarkerResult.Corrupt, DriveMarker.loadResult(fs))

        val config = DeviceConfigV1(deviceId = "a", deviceName = "Phone", folderName = "Phone", model = "m", androidSdk = 35, mode = "ALL_PHOTOS", updatedAt = "t0")
        ConfigMirror.save(fs, config)
        // A second save for the same device replaces the first. Another id loads null, and an id
        // with a parent-directory step throws IllegalArgumentException.
        ConfigMirror.save(fs, config.copy(mode = "SELECTED_FOLDERS", selectedFolders = listOf("DCIM")))
        assertEquals(listOf("DCIM"), ConfigMirror.load(fs, "a")!!.selectedFolders)
        assertNull(ConfigMirror.load(fs, "b"))
        assertTrue(runCatching { ConfigMirror.load(fs, "../a") }.exceptionOrNull() is IllegalArgumentException)
    }
}
