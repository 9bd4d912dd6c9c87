/*
 * Runs backup, restore and recovery against a temporary USB folder through FileDriveFs, and
 * against a Robolectric phone filled by FakeMediaStore. BackupPlanner plans from a scan of photos
 * and videos, and BackupRunner copies files into the device folder on the drive, leaving an index
 * and an empty journal. Most tests start from that backup. RestorePlanner and RestoreRunner copy
 * files back to the phone, JournalCompactor and IndexRebuilder recover the index, and
 * OrphanPartCleaner removes leftover partial files.
 */
package com.brivarix.app.domain

import android.os.Environment
import android.provider.MediaStore
import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.RunState
import com.brivarix.app.core.model.SelectionMode
import com.brivarix.app.core.model.UsbCategorySelection
import com.brivarix.app.data.drive.FileDriveFs
import com.brivarix.app.data.index.IndexStore
import com.brivarix.app.data.index.JournalStore
import com.brivarix.app.data.index.schema.IndexCountsV1
import com.brivarix.app.data.index.schema.IndexV1
import com.brivarix.app.data.index.schema.JournalLine
import com.brivarix.app.data.media.AndroidDeviceFileChecker
import com.brivarix.app.data.media.AndroidDeviceWriter
import com.brivarix.app.data.media.MediaStoreOpener
import com.brivarix.app.data.media.MediaStoreScanner
import com.brivarix.app.data.media.MediaStoreVideoScanner
import com.brivarix.app.data.media.scanEnabledUsbCategories
import com.brivarix.app.testing.Devices
import com.brivarix.app.testing.FakeMediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var drive: File
    private lateinit var fs: FileDriveFs
    private val app get() = RuntimeEnvironment.getApplication()
    private val device = "device-1"
    private val folder = "Pixel"
    private val allPhotos = FolderSelection(SelectionMode.ALL_PHOTOS)

    @Before
    fun setUp() {
        Devices.phoneStorage(tmp.newFolder("phone"))
        drive = tmp.newFolder("usb")
        fs = FileDriveFs(drive)
        FakeMediaStore.install()
        // a.jpg and b.jpg have identical bytes, so the backup stores one copy and records the
        // other as an alias; c.mp4 has different content.
        FakeMediaStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/a.jpg", "photo-a".toByteArray(), "image/jpeg")
        FakeMediaStore.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/b.jpg", "photo-a".toByteArray(), "image/jpeg")
        FakeMediaStore.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/c.mp4", "video-c".toByteArray(), "video/mp4")
    }

    /**
     * Only photos and videos are enabled, so the other three category scanners throw if they are
     * ever invoked.
     */
    private fun scan() = scanEnabledUsbCategories(
        UsbCategorySelection(photos = true, videos = true, chosen = true),
        { MediaStoreScanner(app.contentResolver).scan() },
        { MediaStoreVideoScanner(app.contentResolver).scan() },
        { error("documents not selected") }, { error("audio not selected") }, { error("messenger not selected") },
    )

    private fun backup(index: IndexV1?, isCancelled: () -> Boolean = { false }): RunState {
        // Gives the planner a check of whether a relative path already exists in the device folder
        // on the drive.
        val plan = BackupPlanner.plan(scan(), allPhotos, index, { fs.exists("CHUPA CABRA/$folder/$it") })
        // A first run has no index, so an empty one with zero counts is the starting point.
        val before = index ?: IndexV1(deviceId = device, folderName = folder, generatedAt = "", appVersion = "1", counts = IndexCountsV1(0, 0, 0))
        return BackupRunner(fs, MediaStoreOpener(app.contentResolver), folder, "1").run(device, plan, before, isCancelled)
    }

    @Test
    fun backupCopiesNewFilesAliasesDuplicatesAndThenSkipsWhatIsUnchanged() {
        val result = backup(null) as RunState.Finished
        assertEquals(2, result.copied)
        // Three scanned files give two copies and one alias: b.jpg matches a.jpg's content, so
        // b.jpg is not written to the drive.
        assertEquals(1, result.aliased)
        assertEquals("photo-a", File(drive, "CHUPA CABRA/$folder/DCIM/Camera/a.jpg").readText())
        assertEquals("video-c", File(drive, "CHUPA CABRA/$folder/DCIM/Camera/c.mp4").readText())
        assertFalse(File(drive, "CHUPA CABRA/$folder/Pictures/b.jpg").exists())

        // The index holds the two stored files, a.jpg and c.mp4, with b.jpg kept in a.jpg's
        // aliases, and a completed run leaves the journal empty.
        val index = IndexStore.load(fs, device)!!
        assertEquals(2, index.counts.files)
        assertEquals(listOf("Pictures/b.jpg"), index.files.single { it.src == "DCIM/Camera/a.jpg" }.aliases)
        assertTrue(JournalStore.readAll(fs, device).isEmpty())

        val second = BackupPlanner.plan(scan(), allPhotos, index, { fs.exists("CHUPA CABRA/$folder/$it") })
        assertTrue(second.toCopy.isEmpty())
        // Rescanning against the new index plans no copies, and all three sources, the alias
        // included, count as unchanged.
        assertEquals(3, second.unchangedCount)
    }

    @Test
    fun aCancelledRunCopiesNothing() {
        // When isCancelled always returns true, the run yields Cancelled and no file reaches the
        // drive.
        assertEquals(RunState.Cancelled, backup(null, isCancelled = { true }))
        assertFalse(File(drive, "CHUPA CABRA/$folder/DCIM/Camera/a.jpg").exists())
    }

    @Test
    fun restoreWritesWhatThePhoneLacksAndLeavesWhatItHas() {
        backup(null)
        val phone = Environment.getExternalStorageDirectory()
        // After the backup, deleting a.jpg makes it missing on the phone, and editing b.jpg makes
        // it differ from its backed-up content, which is a conflict.
        File(phone, "DCIM/Camera/a.jpg").delete()
        File(phone, "Pictures/b.jpg").writeText("edited")

        val plan = RestorePlanner.plan(IndexStore.load(fs, device)!!, AndroidDeviceFileChecker())
        assertEquals(1, plan.missingCount)
        assertEquals(1, plan.conflictCount)
        // c.mp4 is the one non-photo entry and is the single skipped file.
        assertEquals(1, plan.skippedNonPhotoCount)
        val result = RestoreRunner(fs, AndroidDeviceWriter(app), folder).run(plan.toRestore) as RunState.Finished

        // Two files are written: the missing a.jpg back to its own path, and the conflicting b.jpg
        // to a separate restore location.
        assertEquals(2, result.copied)
        assertEquals("photo-a", File(phone, "DCIM/Camera/a.jpg").readText())
        assertEquals("edited", File(phone, "Pictures/b.jpg").readText())
        // The edited b.jpg on the phone is kept, and the restored copy goes under the restore
        // folder with its original relative directory and a name starting with b~.
        assertTrue(File(phone, "Pictures/CHUPA CABRA/Restaurado/Pictures").list()!!.single().startsWith("b~"))
    }

    @Test
    fun anInterruptedRunsJournalIsCompactedIntoTheIndexAndALostIndexIsRebuilt() {
        backup(null)
        val index = IndexStore.load(fs, device)!!
        // Two journal lines as an interrupted run would leave them: an add for x.jpg, then an
        // alias for y.jpg with the same sha256.
        JournalStore.append(fs, device, JournalLine("add", "2026-01-01T00:00:00Z", src = "x.jpg", dst = "x.jpg", sha256 = "ab", size = 1, mtime = 1, mime = "image/jpeg"))
        JournalStore.append(fs, device, JournalLine("alias", "2026-01-01T00:00:00Z", src = "y.jpg", sha256 = "ab"))
        val compacted = JournalCompactor.compact(index, JournalStore.readAll(fs, device))
        // Compaction attaches the alias to the entry that shares its hash and adds x.jpg to the
        // two indexed files, giving 3.
        assertEquals(listOf("y.jpg"), compacted.files.single { it.src == "x.jpg" }.aliases)
        assertEquals(3, compacted.counts.files)

        // The extra a~ file makes counts.files 3 after the rebuild, but the rebuilt sources remain
        // only a.jpg and c.mp4.
        File(drive, "CHUPA CABRA/$folder/DCIM/Camera/a~0123abcd.jpg").writeText("older")
        val rebuilt = IndexRebuilder.rebuild(fs, device, folder, "1", "2026-01-01T00:00:00Z")
        assertEquals(setOf("DCIM/Camera/a.jpg", "DCIM/Camera/c.mp4"), rebuilt.files.map { it.src }.toSet())
        assertEquals(3, rebuilt.counts.files)
        // The rebuild derives the media type from the stored file, so the .mp4 entry is VIDEO.
        assertEquals("VIDEO", rebuilt.files.single { it.dst.endsWith(".mp4") }.mediaType)
    }

    @Test
    fun orphanPartsAreCleanedAndNothingElse() {
        backup(null)
        // A file with the .brivarix-part suffix is the only one the cleanup removes; the completed
        // a.jpg stays.
        File(drive, "CHUPA CABRA/$folder/DCIM/Camera/d.jpg.brivarix-part").writeText("half")
        assertEquals(1, OrphanPartCleaner.cleanup(fs, folder))
        assertTrue(File(drive, "CHUPA CABRA/$folder/DCIM/Camera/a.jpg").exists())
        // A folder name that climbs out with .. removes nothing and returns 0.
        assertEquals(0, OrphanPartCleaner.cleanup(fs, "../escape"))
    }
}
