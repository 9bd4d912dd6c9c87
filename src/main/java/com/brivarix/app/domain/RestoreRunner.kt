/*
 * Copies planned restore items from DriveFs onto the device. run() resolves a free target for each
 * item and calls restoreOne. restoreOne streams into a .brivarix-part file, hashes it during the
 * copy and again after, and only then renames it into place. State goes through onState: a Copying
 * state before and after each item, throttled byte progress, and Verifying. The loop ends in
 * Finished or Cancelled.
 */
package com.brivarix.app.domain

import com.brivarix.app.core.hash.Sha256
import com.brivarix.app.core.model.RunState
import com.brivarix.app.core.util.FsNames
import com.brivarix.app.core.util.Throttle
import com.brivarix.app.data.drive.DriveFs
import java.io.IOException

/**
 * Each Drive source is read from "CHUPA CABRA/<folderName>/<dst>". For example, folderName "Phone"
 * and dst "a/b.jpg" give "CHUPA CABRA/Phone/a/b.jpg".
 */
private const val ROOT_FOLDER = "CHUPA CABRA"

/**
 * Fallback targets sit under this device-relative folder.
 */
private const val RESTORED_FALLBACK_PREFIX = "Pictures/CHUPA CABRA/Restaurado/"

/**
 * Executes a list of restore items onto the device. For every item it resolves a target,
 * then runs [restoreOne]; the device writer reports whether it renamed the verified `.part` to a
 * visible file — that flag drives `restoredOk` and the MediaScanner `notifyMediaScanner`, not a
 * separate post-stat. Cancelling stops cooperatively; items already restored survive.
 */
class RestoreRunner(
    private val fs: DriveFs,
    private val deviceWriter: DeviceWriter,
    private val folderName: String,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    fun run(
        items: List<RestoreItem>,
        isCancelled: () -> Boolean = { false },
        onState: (RunState) -> Unit = {},
    ): RunState {
        var totalBytes = 0L
        for (item in items) totalBytes += item.entry.size
        // The throttle only limits byte-progress states. Per-item and verifying states are always
        // emitted.
        val throttle = Throttle(minIntervalMs = 300, nowMs = nowMs)

        var restoredOk = 0
        var failed = 0
        var copiedBytes = 0L

        for ((index, item) in items.withIndex()) {
            // Cancellation is checked only between items, so an item that has started runs to its
            // end.
            if (isCancelled()) {
                return RunState.Cancelled.also(onState)
            }
            val drivePath = "$ROOT_FOLDER/$folderName/${item.entry.dst}"
            val targetRel = resolveTargetPath(item)
            onState(RunState.Copying(index + 1, items.size, copiedBytes, totalBytes, item.relPath))

            if (targetRel != null) {
                val ok =
                    restoreOne(
                        drivePath = drivePath,
                        targetRel = targetRel,
                        expectedSha256 = item.entry.sha256,
                        onBytesProgress = { itemBytes ->
                            if (throttle.shouldEmit()) {
                                // Reports copiedBytes plus this item's bytes so far, so progress
                                // moves within a large file.
                                onState(
                                    RunState.Copying(
                                        index + 1,
                                        items.size,
                                        copiedBytes + itemBytes,
                                        totalBytes,
                                        item.relPath,
                                    ),
                                )
                            }
                        },
                        onVerifying = {
                            onState(RunState.Verifying(index + 1, items.size, item.relPath))
                        },
                    )
                // copiedBytes grows only on success, so failed items never add to the finished
                // byte count.
                if (ok) {
                    restoredOk++
                    copiedBytes += item.entry.size
                    deviceWriter.notifyMediaScanner(targetRel)
                } else {
                    failed++
                }
            } else {
                // A null target means either a non-image extension or no writable, unused path.
                failed++
            }
            onState(RunState.Copying(index + 1, items.size, copiedBytes, totalBytes, item.relPath))
        }
        // The two middle counts of Finished are always zero here.
        return RunState.Finished(restoredOk, 0, 0, failed, copiedBytes).also(onState)
    }

    private fun restoreOne(
        drivePath: String,
        targetRel: String,
        expectedSha256: String,
        onBytesProgress: (Long) -> Unit = {},
        onVerifying: () -> Unit = {},
    ): Boolean {
        val partRel = "$targetRel.brivarix-part"

        // (1) Drive -> .part, hashing on the fly; reject a corrupt source.
        val copyHash =
            try {
                // Both streams are closed by use even when the copy throws.
                fs.openIn(drivePath).use { input ->
                    deviceWriter.openOut(partRel).use { out ->
                        Sha256.copyAndHash(input, out, onBytesProgress).sha256
                    }
                }
            } catch (_: IOException) {
                cleanupPart(partRel)
                return false
            }
        // A mismatch means the Drive bytes differ from the hash the index recorded.
        if (copyHash != expectedSha256) {
            cleanupPart(partRel)
            return false
        }

        // (2) re-verify the .part; (3) no silent overwrite; (4) rename; (5) MediaScanner (in run()).
        onVerifying()
        // Re-reading the part file from the device catches corruption from the write. Any
        // IOException gives null, which never equals the expected hash.
        val partHash =
            try {
                deviceWriter.openIn(partRel).use { Sha256.of(it) }
            } catch (_: IOException) {
                null
            }
        if (partHash != expectedSha256) {
            cleanupPart(partRel)
            return false
        }
        // This is checked again right before the rename, because a file may have appeared since
        // resolveTargetPath ran.
        if (deviceWriter.exists(targetRel)) {
            cleanupPart(partRel)
            return false
        }
        val renamed =
            try {
                // A false return and a thrown IOException are handled the same way.
                deviceWriter.rename(partRel, targetRel)
            } catch (_: IOException) {
                false
            }
        if (!renamed) {
            cleanupPart(partRel)
            return false
        }
        return true
    }

    private fun cleanupPart(partRel: String) {
        // runCatching stops a failed cleanup from replacing the false result the callers return.
        runCatching { if (deviceWriter.exists(partRel)) deviceWriter.delete(partRel) }
    }

    // ORIGINAL items take the sanitized original path only when it is writable and free.
    // Otherwise, and for every FALLBACK item, the fallback folder is used with a suffix derived
    // from the hash. If that path is also taken or not writable, the result is null.
    private fun resolveTargetPath(item: RestoreItem): String? {
        if (!item.relPath.isImageExtension()) return null // photos only
        val original = FsNames.sanitizeRelPath(item.relPath)
        if (
            item.destination == RestoreDestination.ORIGINAL &&
                deviceWriter.isWritable(original) &&
                !deviceWriter.exists(original)
        ) {
            return original
        }
        val fallback =
            RESTORED_FALLBACK_PREFIX + FsNames.withCollisionSuffix(original, item.entry.sha256)
        return if (deviceWriter.isWritable(fallback) && !deviceWriter.exists(fallback)) fallback else null
    }

    // Only the text after the last dot counts, lowercased. "IMG.JPG" gives "jpg", and a name with
    // no dot gives "", which is not in the set.
    private fun String.isImageExtension(): Boolean =
        substringAfterLast('.', "").lowercase() in IMAGE_EXTENSIONS

    companion object {
        private val IMAGE_EXTENSIONS =
            setOf("jpg", "jpeg", "png", "heic", "heif", "webp", "avif", "gif", "bmp", "tif", "tiff", "dng")
    }
}
