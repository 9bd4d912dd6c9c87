/*
 * Checks the path, type and name rules applied to candidate files, none of which needs an Android
 * runtime. ExclusionRules drops cache, trash, private and partial paths, and MediaInclusionRules
 * combines a FolderSelection with the media type. KnownMediaExtensions and AudioMimeAllowlist
 * classify by extension and mime type, and SensitiveCsvGuard decides from a name or a lazily read
 * header whether a CSV is a password export.
 */
package com.brivarix.app.data.media

import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.MediaCandidate
import com.brivarix.app.core.model.MediaType
import com.brivarix.app.core.model.SelectionMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaRulesTest {
    /**
     * Builds a candidate in which only the relative path and the media type vary, because the
     * assertions here change nothing else.
     */
    private fun item(path: String, type: MediaType = MediaType.PHOTO) =
        MediaCandidate(mediaId = 1, srcRelPath = path, absolutePath = null, sizeBytes = 1, mtimeMs = 0, mimeType = "image/jpeg", mediaType = type)

    @Test
    fun cacheTrashPrivateAndPartialPathsAreExcluded() {
        assertTrue(ExclusionRules.isExcluded(item("DCIM/.thumbnails/a.jpg")))
        assertTrue(ExclusionRules.isExcluded(item("DCIM/.trashed-123/a.jpg")))
        assertTrue(ExclusionRules.isExcluded(item("LOST.DIR/a.jpg")))
        // A leading slash still matches the Android/data private tree, so the rule applies to
        // absolute-looking paths as well as relative ones.
        assertTrue(ExclusionRules.isExcluded(item("/Android/data/x/a.jpg")))
        // The .part suffix marks a partial file, and it is excluded even inside DCIM.
        assertTrue(ExclusionRules.isExcluded(item("DCIM/a.jpg.part")))
        assertFalse(ExclusionRules.isExcluded(item("DCIM/Camera/a.jpg")))
    }

    @Test
    fun folderSelectionAndMessengerTreesDecideInclusion() {
        val selected = FolderSelection(SelectionMode.SELECTED_FOLDERS, listOf("DCIM/Camera/"))
        assertTrue(MediaInclusionRules.shouldInclude(item("DCIM/Camera/a.jpg"), selected))
        // The selected entry ends with a slash, and DCIM/CameraRoll/a.jpg does not start with
        // DCIM/Camera/, so it is left out.
        assertFalse(MediaInclusionRules.shouldInclude(item("DCIM/CameraRoll/a.jpg"), selected))
        // A default FolderSelection includes no ordinary photo. The messenger tree below is
        // included under that same default only as MESSENGER_MEDIA; the same path typed as PHOTO
        // is refused even with ALL_PHOTOS.
        assertFalse(MediaInclusionRules.shouldInclude(item("DCIM/Camera/a.jpg"), FolderSelection()))
        val messenger = "Android/media/com.whatsapp/WhatsApp/Media/a.jpg"
        assertTrue(MediaInclusionRules.shouldInclude(item(messenger, MediaType.MESSENGER_MEDIA), FolderSelection()))
        assertFalse(MediaInclusionRules.shouldInclude(item(messenger), FolderSelection(SelectionMode.ALL_PHOTOS)))
    }

    @Test
    fun extensionsAndAudioMimesClassify() {
        // Extension matching ignores case (MP4) and returns the type paired with its mime type,
        // and a name with no extension gives null.
        assertEquals(MediaType.VIDEO to "video/mp4", KnownMediaExtensions.classify("clip.MP4"))
        assertEquals(MediaType.PHOTO to "image/webp", KnownMediaExtensions.classify("a.webp"))
        assertEquals(MediaType.AUDIO to "audio/mpeg", KnownMediaExtensions.classify("song.mp3"))
        assertNull(KnownMediaExtensions.classify("noextension"))
        assertTrue(AudioMimeAllowlist.isAllowedAudio("audio/mp4"))
        // A null mime type is allowed, while an unlisted audio mime such as audio/x-unknown is
        // refused.
        assertTrue(AudioMimeAllowlist.isAllowedAudio(null))
        assertFalse(AudioMimeAllowlist.isAllowedAudio("audio/x-unknown"))
    }

    @Test
    fun passwordExportsAreRecognisedByNameOrHeader() {
        val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        // The file name alone can flag a CSV, so the header reader may return null here.
        assertTrue(SensitiveCsvGuard.isSensitiveCsv("Senhas.csv") { null })
        // Headers are recognised after the bom bytes, with comma or semicolon separators, and with
        // quoted fields.
        assertTrue(SensitiveCsvGuard.isSensitiveCsv("export.csv") { bom + "name,url,username,password\n".toByteArray() })
        assertTrue(SensitiveCsvGuard.isSensitiveCsv("export.csv") { "\"url\";\"username\";\"password\"".toByteArray() })
        assertFalse(SensitiveCsvGuard.isSensitiveCsv("budget.csv") { "date,amount,note".toByteArray() })
        // A name not ending in .csv is never flagged, and a header reader that throws IOException
        // yields false rather than an exception.
        assertFalse(SensitiveCsvGuard.isSensitiveCsv("passwords.txt") { null })
        assertFalse(SensitiveCsvGuard.isSensitiveCsv("export.csv") { throw java.io.IOException() })
    }
}
