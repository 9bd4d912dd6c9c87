/*
 * Lists non-empty rows of the external MediaStore Files table, keeps only those that
 * DocumentMimeAllowlist accepts by name and MIME type, and maps each to a MediaCandidate of type
 * DOCUMENT. MediaStoreOpener later reopens that type through the Files table when the absolute
 * path is unreadable. The pending and trashed columns are not projected, so those flags are never
 * read here.
 */
package com.brivarix.app.data.media

import android.content.ContentResolver
import android.provider.MediaStore
import com.brivarix.app.core.model.MediaCandidate
import com.brivarix.app.core.model.MediaType

/**
 * Scans [MediaStore.Files] for document-candidate files.
 *
 * Only files accepted by [DocumentMimeAllowlist] (by name and MIME type) are
 * returned, because [MediaStore.Files] is a heterogeneous table containing
 * arbitrary files.
 */
class MediaStoreDocumentScanner(
    private val contentResolver: ContentResolver,
) {

    fun scan(): List<MediaCandidate> {
        val uri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.Files.FileColumns.RELATIVE_PATH,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATA,
        )

        val results = mutableListOf<MediaCandidate>()
        // A null cursor yields an empty list, and use closes the cursor on every exit.
        contentResolver.query(
            uri,
            projection,
            "${MediaStore.Files.FileColumns.SIZE} > 0",
            null,
            null,
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val relCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
            val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
            val modCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)
            val mimeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
            val dataCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)

            while (cursor.moveToNext()) {
                // The name is read before the filter because the allowlist judges it together with
                // the raw MIME type, which may be null.
                val displayName = cursor.getString(nameCol) ?: continue
                val rawMime = cursor.getString(mimeCol)

                if (!DocumentMimeAllowlist.isAllowedDocument(displayName, rawMime)) continue

                // getValue throws NoSuchElementException when the lowercased extension, such as
                // "pdf" from "Report.PDF", has no map entry; a name with no dot gives "". So a
                // null MIME type only works for names whose extension is listed in
                // EXTENSION_TO_MIME.
                val relativePath = cursor.getString(relCol) ?: ""
                // Fall back to inferred MIME from DocumentMimeAllowlist when MediaStore
                // does not index a MIME type for the file.
                val effectiveMime = rawMime ?: DocumentMimeAllowlist.EXTENSION_TO_MIME.getValue(
                    displayName.substringAfterLast('.', "").lowercase(),
                )

                // Joins with exactly one slash: "Documents/" plus "a.pdf" gives "Documents/a.pdf",
                // and an empty path gives "a.pdf".
                results += MediaCandidate(
                    mediaId = cursor.getLong(idCol),
                    srcRelPath = "${relativePath.trimEnd('/')}/$displayName".trimStart('/'),
                    absolutePath = cursor.getString(dataCol),
                    sizeBytes = cursor.getLong(sizeCol),
                    mtimeMs = cursor.getLong(modCol) * 1000, // MediaStore uses seconds
                    mimeType = effectiveMime,
                    mediaType = MediaType.DOCUMENT,
                )
            }
        }
        // No sort order is passed to the query, so the list follows cursor order, and it is empty
        // when no row survives the filters.
        return results
    }
}
