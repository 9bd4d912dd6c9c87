/*
 * Reads the device's image collection once and turns each row into a MediaCandidate with its ID,
 * relative path, size, timestamps, MIME type and pending/trashed flags. The provider filters out
 * rows without a positive size and sorts by DATE_TAKEN, newest first. A null cursor gives an empty
 * list.
 */
package com.brivarix.app.data.media

import android.content.ContentResolver
import android.provider.MediaStore
import com.brivarix.app.core.model.MediaCandidate

class MediaStoreScanner(private val contentResolver: ContentResolver) {
    fun scan(): List<MediaCandidate> {
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.IS_PENDING,
            MediaStore.Images.Media.IS_TRASHED,
        )
        val out = mutableListOf<MediaCandidate>()
        // The provider sorts the rows, so the returned list stays in DATE_TAKEN descending order.
        val cursor = contentResolver.query(
            collection,
            projection,
            "${MediaStore.Images.Media.SIZE} > 0",
            null,
            "${MediaStore.Images.Media.DATE_TAKEN} DESC",
        ) ?: return out

        // use closes the cursor even if reading a row throws; getColumnIndexOrThrow throws if a
        // projected column is missing.
        cursor.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val relPathCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)
            val nameCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val sizeCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val dateModifiedCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
            val dateTakenCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
            val mimeCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
            val dataCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val pendingCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.IS_PENDING)
            val trashedCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.IS_TRASHED)

            while (c.moveToNext()) {
                // A row with a null display name cannot form a path, so it is skipped.
                val name = c.getString(nameCol) ?: continue
                val relPath = c.getString(relPathCol) ?: ""
                // Trimming first leaves exactly one slash: "DCIM/Camera/" + "a.jpg" gives
                // "DCIM/Camera/a.jpg", while a null path gives "/a.jpg", which trimStart below
                // turns into "a.jpg".
                val src = relPath.trimEnd('/') + "/" + name
                out += MediaCandidate(
                    mediaId = c.getLong(idCol),
                    srcRelPath = src.trimStart('/'),
                    absolutePath = c.getString(dataCol),
                    sizeBytes = c.getLong(sizeCol),
                    mtimeMs = c.getLong(dateModifiedCol) * 1000,
                    takenAtMs = c.getLong(dateTakenCol).takeIf { it > 0L },
                    mimeType = c.getString(mimeCol) ?: "image/*",
                    isPending = c.getInt(pendingCol) != 0,
                    isTrashed = c.getInt(trashedCol) != 0,
                )
            }
        }
        return out
    }
}
