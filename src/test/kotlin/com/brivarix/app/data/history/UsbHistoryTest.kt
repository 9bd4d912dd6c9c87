/*
 * Checks the USB history flow: resolveUsbHistoryGate turns a run result into either Skip or a
 * Record input, UsbHistoryStore.recordExecution saves that input to a JSON file, and load and
 * summarizeUsbHistory read it back. Each decision is built through the gate helper, so every
 * recorded input shares the same drive id, start time and confirmed index.
 */
package com.brivarix.app.data.history

import com.brivarix.app.core.model.FailReason
import com.brivarix.app.core.model.MediaType
import com.brivarix.app.core.model.RunState
import com.brivarix.app.data.index.schema.IndexCountsV1
import com.brivarix.app.data.index.schema.IndexV1
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class UsbHistoryTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Confirmed index whose counts 5 and 500 are later expected as the drive's protectedFiles and
     * protectedBytes; the middle 0 is not asserted.
     */
    private val index = IndexV1(deviceId = "d", folderName = "f", generatedAt = "t", appVersion = "1", counts = IndexCountsV1(5, 0, 500))

    /**
     * Fixes the drive id, label, start time and trailing 1000L so that only the run state, the
     * confirmed index and the end time vary; the end of the latest run becomes the drive's
     * lastSeenAt.
     */
    private fun gate(result: RunState, confirmed: IndexV1? = index, end: String = "2026-01-01T10:00:00Z") =
        resolveUsbHistoryGate(result, confirmed, "drive-1", "USB", "2026-01-01T09:00:00Z", end, 1000L)

    @Test
    fun finishedRunsAreRecordedWithTheirCountsAndTheDriveTotals() {
        val store = UsbHistoryStore(File(tmp.root, "usb-history.json"))
        val finished = RunState.Finished(2, 1, 0, 0, 200L, perCategoryCopied = mapOf(MediaType.PHOTO to 2))
        // The cast throws if the gate returns Skip, so these lines also assert that both a
        // Finished run and a Failed run are recorded.
        store.recordExecution((gate(finished) as UsbHistoryGateDecision.Record).input)
        store.recordExecution((gate(RunState.Failed(FailReason.DriveFull), end = "2026-01-02T10:00:00Z") as UsbHistoryGateDecision.Record).input)

        val history = store.load()
        assertEquals(2, history.executions.size)
        // load lists the newest execution first: first() is the Failed run, recorded second with 0
        // copied, and last() is the Finished run with two photos.
        assertEquals(0, history.executions.first().copied)
        assertEquals(2, history.executions.last().perCategory!!.photos)
        val drive = history.drives.single()
        assertEquals("2026-01-02T10:00:00Z", drive.lastSeenAt)
        assertEquals(5, drive.protectedFiles)
        assertEquals(500L, drive.protectedBytes)
        // Both runs used drive-1, so there is one known drive, and the all-time copied total is 2
        // from the Finished run plus 0 from the Failed one.
        assertEquals(1, summarizeUsbHistory(history).knownDrives)
        assertEquals(2L, summarizeUsbHistory(history).filesCopiedAllTime)
    }

    @Test
    fun runsWithoutAnEndOrAConfirmedIndexAreSkipped() {
        // A run still Copying has no end, and a Cancelled run without a confirmed index has no
        // counts, so both yield Skip.
        assertEquals(UsbHistoryGateDecision.Skip, gate(RunState.Copying(1, 2, 0, 0, "a")))
        assertEquals(UsbHistoryGateDecision.Skip, gate(RunState.Cancelled, confirmed = null))
    }

    @Test
    fun aCorruptHistoryFallsBackToItsPreviousGenerationAndFailsWhenNoneIsReadable() {
        val file = File(tmp.root, "usb-history.json")
        val store = UsbHistoryStore(file)
        // Two writes are made so that a previous generation exists in usb-history.json.bak before
        // the main file is corrupted.
        store.recordExecution((gate(RunState.Cancelled) as UsbHistoryGateDecision.Record).input)
        store.recordExecution((gate(RunState.Cancelled) as UsbHistoryGateDecision.Record).input)
        file.writeText("{broken")
        // With the main file unreadable, load falls back to the backup, which holds the state
        // after the first write, so one execution.
        assertEquals(1, store.load().executions.size)
        File(tmp.root, "usb-history.json.bak").writeText("{broken")
        // Once both generations are corrupt, load throws instead of returning an empty history.
        assertTrue(runCatching { store.load() }.isFailure)
    }
}
