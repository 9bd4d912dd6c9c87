/*
 * Runs the audio, document and messenger scanners against a Robolectric phone folder and
 * FakeMediaStore rows, to show that each scanner keeps only the files it allows. The audio and
 * document scanners query the content resolver. MessengerMediaScanner instead reads the messenger
 * media folder on disk, which is why its two files are written as real files under the phone
 * folder.
 */
package com.brivarix.app.data.media

import android.provider.MediaStore
import com.brivarix.app.core.model.MediaType
import com.brivarix.app.testing.Devices
import com.brivarix.app.testing.FakeMediaStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaScannersTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun audioDocumentAndMessengerScannersKeepOnlyTheirAllowedFiles() {
        val phone = tmp.newFolder("phone")
        // Points phone storage at the temporary folder; the messenger files created below live
        // beneath it.
        Devices.phoneStorage(phone)
        FakeMediaStore.install()
        val files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        FakeMediaStore.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", byteArrayOf(1), "audio/mpeg")
        // The unknown audio mime here and the package archive under Download are the rows expected
        // to be dropped.
        FakeMediaStore.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/odd.xyz", byteArrayOf(1), "audio/x-unknown")
        FakeMediaStore.add(files, "Documents/report.pdf", byteArrayOf(1), "application/pdf")
        FakeMediaStore.add(files, "Download/app.apk", byteArrayOf(1), "application/vnd.android.package-archive")
        File(phone, "Android/media/com.whatsapp/WhatsApp/Media").apply { mkdirs() }.let {
            File(it, "voice.opus").writeBytes(byteArrayOf(1))
            // notes.bin has no known media extension, so only voice.opus survives the messenger
            // scan.
            File(it, "notes.bin").writeBytes(byteArrayOf(1))
        }
        val resolver = RuntimeEnvironment.getApplication().contentResolver

        // single() throws if the unknown-mime audio row slipped through, so this call also asserts
        // the filter.
        val audio = MediaStoreAudioScanner(resolver).scan().single()
        assertEquals("Music/song.mp3", audio.srcRelPath)
        assertEquals(MediaType.AUDIO, audio.mediaType)
        assertEquals(listOf("Documents/report.pdf"), MediaStoreDocumentScanner(resolver).scan().map { it.srcRelPath })
        val messenger = MessengerMediaScanner().scan().single()
        assertEquals("Android/media/com.whatsapp/WhatsApp/Media/voice.opus", messenger.srcRelPath)
        assertEquals(MediaType.MESSENGER_MEDIA, messenger.mediaType)
    }
}
