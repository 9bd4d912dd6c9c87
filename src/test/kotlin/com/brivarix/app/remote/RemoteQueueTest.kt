/*
 * Checks the files behind remote uploads. RemoteQueueStore keeps queue entries in JSON alongside a
 * .bak generation, and RemoteCheckpointStore keeps in-progress upload state keyed by hash.
 * mergeRemoteCheckpoints joins checkpoints onto fresh queue entries, and summarizeQueueHealth
 * reduces entries to counts by state and media type.
 */
package com.brivarix.app.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class RemoteQueueTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The name fills both paths and, padded with zeros to 64 characters, the sha256, so each item
     * gets a distinct hash.
     */
    private fun item(name: String, type: String = "PHOTO", size: Long = 10) =
        RemoteUploadItem(name, name, name.padEnd(64, '0'), size, "image/jpeg", 1L, null, 7L, type)

    private fun RemoteQueueEntry.failed(code: String?, message: String?) =
        copy(state = "FAILED_PERMANENT", errorCode = code, errorMessage = message, updatedAt = "2026-01-01T00:00:00Z")

    @Test
    fun queueEnqueuesOnceUpsertsAndSurvivesATornWrite() {
        val file = File(tmp.root, "remote-queue.json")
        val queue = RemoteQueueStore(file)
        queue.enqueueAllIfAbsent(listOf(item("a"), item("b")))
        // Enqueueing an item that is already present returns false.
        assertFalse(queue.enqueueIfAbsent(item("a")))
        queue.upsert(queue.load().first().copy(state = "STORED", driveFileId = "f1"))

        // Truncating the main file to 30 characters simulates a torn write. load then recovers
        // from the previous generation, which holds both entries as QUEUED from before the STORED
        // upsert.
        file.writeText(file.readText().take(30))
        val recovered = queue.load()
        assertEquals(listOf("a", "b"), recovered.map { it.src })
        assertEquals("QUEUED", recovered.first().state)

        File(tmp.root, "remote-queue.json.bak").writeText("[{")
        // With the backup also unreadable, load throws.
        assertTrue(runCatching { queue.load() }.isFailure)
    }

    @Test
    fun checkpointsReplaceOnlyTheSameFileAndSurviveInTheirStore() {
        val store = RemoteCheckpointStore(File(tmp.root, "remote-upload-checkpoints.json"))
        val fresh = RemoteQueueStore(File(tmp.root, "q.json")).enqueueAllIfAbsent(listOf(item("a"), item("b")))
        store.upsert(fresh[0].copy(state = "UPLOADING", uploadId = "u1", bytesSent = 5))
        // This checkpoint keeps b's hash but names a different src.
        store.upsert(fresh[1].copy(src = "moved", state = "UPLOADING"))

        // Merging copies the upload id and bytes sent onto a's entry, while b's checkpoint names
        // another src, so b stays QUEUED.
        val merged = mergeRemoteCheckpoints(fresh, store.load())
        assertEquals("u1", merged[0].uploadId)
        assertEquals(5L, merged[0].bytesSent)
        assertEquals("QUEUED", merged[1].state)
        // removeAll takes hashes; removing a's hash leaves only the moved checkpoint.
        store.removeAll(listOf(fresh[0].sha256))
        assertEquals(listOf("moved"), store.load().map { it.src })
    }

    @Test
    fun queueHealthCountsByStateAndTypeAndNamesTheDominantPermanentFailure() {
        val entries = RemoteQueueStore(File(tmp.root, "q.json"))
            .enqueueAllIfAbsent(listOf(item("a"), item("b", "VIDEO", 30), item("c"), item("d"), item("e", "ODD")))
        val health = summarizeQueueHealth(
            listOf(
                entries[0].copy(state = "STORED", updatedAt = "2026-01-02T00:00:00Z"),
                entries[1].copy(state = "UPLOADING", bytesSent = 10),
                entries[2].failed("too_large", null),
                entries[3].failed(null, "upload failed (too_large)"),
                entries[4].failed("signature", null),
            ),
        )
        // The one UPLOADING entry is what queuedCount counts, so in-progress uploads count as
        // queued.
        assertEquals(1, health.sent)
        assertEquals(1, health.queuedCount)
        assertEquals(3, health.failedPermanentCount)
        // too_large wins with two of the three failures: once as the error code, and once only in
        // parentheses inside the message.
        assertEquals("too_large", health.failedPermanentCode)
        // This is the STORED entry's updatedAt in epoch seconds.
        assertEquals(1767312000L, health.lastStoredAtEpochSeconds)
        assertEquals("VIDEO", health.activeUploadMediaType)
        val video = health.pendingByType.single { it.mediaType == "VIDEO" }
        // Pending bytes are what remains to send: size 30 minus 10 already sent gives 20.
        assertEquals(20L, video.pendingBytes)
        // PHOTO shows three failures: c and d, plus e, whose unrecognised type ODD is counted
        // under PHOTO.
        assertEquals(3, health.pendingByType.single { it.mediaType == "PHOTO" }.failedCount)
    }
}
