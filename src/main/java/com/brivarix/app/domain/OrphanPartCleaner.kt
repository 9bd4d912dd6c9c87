package com.brivarix.app.domain

import com.brivarix.app.core.util.FsNames
import com.brivarix.app.data.drive.DriveFs

private const val ROOT_FOLDER = "CHUPA CABRA"

/**
 * Deletes leftover `.brivarix-part` partial files found anywhere under `CHUPA CABRA/<folderName>/`.
 */
object OrphanPartCleaner {

    /**
     * Deletes every `.brivarix-part` under `CHUPA CABRA/<folderName>/` and returns how many were deleted;
     * no-op if the folder name is invalid or the folder does not exist.
     */
    fun cleanup(fs: DriveFs, folderName: String): Int {
        // An invalid name returns 0 before any path is built from it.
        if (!FsNames.isValidFolderNameSegment(folderName)) return 0
        val deviceRoot = "$ROOT_FOLDER/$folderName"
        if (!fs.isDirectory(deviceRoot)) return 0

        var deleted = 0
        DriveWalker.walk(fs, deviceRoot) { relToDevice ->
            if (relToDevice.endsWith(".brivarix-part")) {
                // A delete that throws or returns false is not counted and does not stop the walk.
                if (runCatching { fs.delete("$deviceRoot/$relToDevice") }.getOrDefault(false)) {
                    deleted++
                }
            }
        }
        return deleted
    }
}
