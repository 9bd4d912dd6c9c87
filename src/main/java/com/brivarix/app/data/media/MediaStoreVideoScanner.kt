/*
 * Reads the device's video collection into MediaCandidate records tagged MediaType.VIDEO. It uses
 * the same query, filtering and row mapping as MediaStoreScanner, but over the Video columns. Only
 * rows with a positive SIZE are requested, newest DATE_TAKEN first, and a null cursor returns an
 * empty list.
 */
package com.brivarix.app.data.media

import android.content.ContentResolver
import android.provider.MediaStore
import com.brivarix.app.core.model.MediaCandidate
import com.brivarix.app.core.model.MediaType

class MediaStoreVideoScanner(private val contentResolver: ContentResolver) {
    fun scan(): List<MediaCandidate> {
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.Video.Media.RELATIVE_PATH,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.IS_PENDING,
            MediaStore.Video.Media.IS_TRASHED,
        )
        val out = mutableListOf<MediaCandidate>()
        // The selection has no placeholders, so selectionArgs is null.
        val cursor = contentResolver.query(
            collection,
            projection,
            "${MediaStore.Video.Media.SIZE} > 0",
            null,
            "${MediaStore.Video.Media.DATE_TAKEN} DESC",
        ) ?: return out
        // Column indices are looked up once, before the loop; a missing projected column throws
        // out of scan, and use still closes the cursor.
        cursor.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val relPathCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.RELATIVE_PATH)
            val nameCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val sizeCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
            val dateModifiedCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)
            val dateTakenCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN)
            val mimeCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)
            val dataCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            val pendingCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.IS_PENDING)
            val trashedCol = c.getColumnIndexOrThrow(MediaStore.Video.Media.IS_TRASHED)
            while (c.moveToNext()) {
                // Rows without a display name are dropped rather than given a path with no file
                // name.
                val name = c.getString(nameCol) ?: continue
                val relPath = c.getString(relPathCol) ?: ""
                // "Movies/" + "clip.mp4" gives "Movies/clip.mp4"; when the relative path is null,
                // the leading slash this leaves is stripped by trimStart below.
                val src = relPath.trimEnd('/') + "/" + name
                out += MediaCandidate(
                    mediaId = c.getLong(idCol),
                    srcRelPath = src.trimStart('/'),
                    absolutePath = c.getString(dataCol),
                    sizeBytes = c.getLong(sizeCol),
                    mtimeMs = c.getLong(dateModifiedCol) * 1000,
                    takenAtMs = c.getLong(dateTakenCol).takeIf { it > 0L },
                    mimeType = c.getString(mimeCol) ?: "video/*",
                    isPending = c.getInt(pendingCol) != 0,
                    isTrashed = c.getInt(trashedCol) != 0,
                    mediaType = MediaType.VIDEO,
                )
            }
        }
        return out
    }
}
