/*
 * Queries the external audio MediaStore table for non-empty files, keeps rows whose MIME type
 * AudioMimeAllowlist accepts, and turns each into a MediaCandidate of type AUDIO. The pending and
 * trashed flags are copied through without filtering, so skipping those rows is left to
 * ExclusionRules.isExcluded, which rejects either flag.
 */
package com.brivarix.app.data.media

import android.content.ContentResolver
import android.provider.MediaStore
import com.brivarix.app.core.model.MediaCandidate
import com.brivarix.app.core.model.MediaType

/**
 * Scans [MediaStore.Audio.Media.EXTERNAL_CONTENT_URI] for audio files whose
 * MIME type is accepted by [AudioMimeAllowlist].
 */
class MediaStoreAudioScanner(
    private val contentResolver: ContentResolver,
) {

    fun scan(): List<MediaCandidate> {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.Audio.Media.RELATIVE_PATH,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.IS_PENDING,
            MediaStore.Audio.Media.IS_TRASHED,
        )

        val results = mutableListOf<MediaCandidate>()
        // The SIZE > 0 selection drops zero-byte rows inside the query itself; a null cursor skips
        // the block and returns an empty list, and use closes the cursor on every exit.
        contentResolver.query(
            uri,
            projection,
            "${MediaStore.Audio.Media.SIZE} > 0",
            null,
            null,
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            // getColumnIndexOrThrow throws IllegalArgumentException for a column not in the
            // projection, so these names must stay in step with the array above.
            val relCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.RELATIVE_PATH)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
            val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
            val modCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
            val mimeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
            val dataCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
            val pendCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_PENDING)
            val trashCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_TRASHED)

            while (cursor.moveToNext()) {
                val mime = cursor.getString(mimeCol)
                // A null MIME type is handed to the allowlist as is; only rows it accepts can
                // reach the audio/mpeg default below.
                if (!AudioMimeAllowlist.isAllowedAudio(mime)) continue

                // Rows without a display name cannot form a path and are skipped, while a null
                // relative path becomes empty.
                val displayName = cursor.getString(nameCol) ?: continue
                val relativePath = cursor.getString(relCol) ?: ""

                // The path joins with exactly one slash: "Music/Podcasts/" plus "ep1.mp3" gives
                // "Music/Podcasts/ep1.mp3", and an empty path gives "ep1.mp3". DATE_MODIFIED is in
                // seconds, so 1000 becomes mtimeMs 1000000.
                results += MediaCandidate(
                    mediaId = cursor.getLong(idCol),
                    srcRelPath = "${relativePath.trimEnd('/')}/$displayName".trimStart('/'),
                    absolutePath = cursor.getString(dataCol),
                    sizeBytes = cursor.getLong(sizeCol),
                    mtimeMs = cursor.getLong(modCol) * 1000,
                    mimeType = mime ?: "audio/mpeg",
                    isPending = cursor.getInt(pendCol) != 0,
                    isTrashed = cursor.getInt(trashCol) != 0,
                    mediaType = MediaType.AUDIO,
                )
            }
        }
        return results
    }
}
