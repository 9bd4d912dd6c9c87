/*
 * Reads and writes the drive marker under the control root through AtomicJson, sorts each read
 * into found, absent or corrupt, and merges device entries by deviceId. A read first looks for the
 * main, .tmp or .bak file, so a drive with none of them counts as absent, not corrupt.
 */
package com.brivarix.app.data.drive

import com.brivarix.app.core.util.AtomicJson
import com.brivarix.app.core.util.FsNames
import com.brivarix.app.data.index.schema.DRIVE_MARKER_SCHEMA
import com.brivarix.app.data.index.schema.DriveDeviceV1
import com.brivarix.app.data.index.schema.DriveMarkerV1
import com.brivarix.app.data.index.schema.brivaRixJson
import java.io.FileNotFoundException

private const val REL_PATH = "CHUPA CABRA/.brivarix-drive.json"

// Leitura/escrita atômica do marcador .brivarix-drive.json na raiz CHUPA CABRA/.
// Dispositivos são acumulados, nunca pisados.
object DriveMarker {
    /**
     * Both Absent and Corrupt become null here, so callers that need the difference must use
     * loadResult.
     */
    fun load(fs: DriveFs): DriveMarkerV1? = (loadResult(fs) as? DriveMarkerResult.Found)?.marker

    fun loadResult(fs: DriveFs): DriveMarkerResult {
        val hasAtomicTrace = fs.exists(REL_PATH) ||
            fs.exists("$REL_PATH.tmp") ||
            fs.exists("$REL_PATH.bak")
        if (!hasAtomicTrace) return DriveMarkerResult.Absent

        // isValidMarker is passed to AtomicJson.read as the test for candidate text, and the
        // returned text is decoded again to build the result.
        val text = AtomicJson.read(fs, REL_PATH, ::isValidMarker) ?: return DriveMarkerResult.Corrupt
        val marker = runCatching { brivaRixJson.decodeFromString(DriveMarkerV1.serializer(), text) }
            .getOrNull()
            ?: return DriveMarkerResult.Corrupt
        return DriveMarkerResult.Found(marker)
    }

    @Throws(FileNotFoundException::class)
    fun save(fs: DriveFs, marker: DriveMarkerV1) {
        AtomicJson.write(fs, REL_PATH, brivaRixJson.encodeToString(DriveMarkerV1.serializer(), marker))
    }

    // Acumula sem pisar: substitui uma entrada do mesmo deviceId, preserva as dos demais.
    fun withDevice(marker: DriveMarkerV1, device: DriveDeviceV1): DriveMarkerV1 {
        // Devices A and B plus a new A give B then the new A, so the replaced entry moves to the
        // end.
        val kept = marker.devices.filterNot { it.deviceId == device.deviceId }
        return marker.copy(devices = kept + device)
    }

    private fun isValidMarker(text: String): Boolean = try {
        val marker = brivaRixJson.decodeFromString(DriveMarkerV1.serializer(), text)
        // An empty device list passes, because all is true on an empty list.
        marker.schema == DRIVE_MARKER_SCHEMA && marker.devices.all {
            FsNames.isValidFolderNameSegment(it.deviceId) &&
                FsNames.isValidFolderNameSegment(it.folderName)
        }
    } catch (_: IllegalArgumentException) {
        false
    }
}
