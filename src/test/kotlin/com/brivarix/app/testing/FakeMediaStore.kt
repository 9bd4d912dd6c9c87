/*
 * Serves test media through the companion. add writes the bytes under the external storage
 * directory and appends a row map under the table URI's path, and query returns those rows for the
 * same path. install must run first: it clears the rows and registers the provider on
 * MediaStore.AUTHORITY. The rows live in the companion, so every provider instance shares them,
 * and they carry over between tests until the next install.
 */
package com.brivarix.app.testing

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The phone's media for tests: files in the external storage folder and their MediaStore rows, served
 * by a provider on the "media" authority (Robolectric has none). Selection and order are not applied.
 */
class FakeMediaStore : ContentProvider() {
    override fun onCreate() = true

    /**
     * Builds a cursor with exactly the requested columns, in their order, filled from each row
     * map. A column absent from the map reads as null, and a null projection gives a cursor with
     * no columns.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val columns = projection ?: emptyArray()
        return MatrixCursor(columns).apply {
            // Rows are matched on the URI path alone, so an item URI with an id appended matches
            // no table and yields an empty cursor.
            rows[uri.path].orEmpty().forEach { row -> addRow(columns.map { row[it] }) }
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private val rows = mutableMapOf<String?, MutableList<Map<String, Any?>>>()
        /**
         * Ids keep increasing across install calls, since install clears the rows but not this
         * counter.
         */
        private var nextId = 1L

        fun install() {
            rows.clear()
            Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        }

        /** Writes [relPath] under the phone's storage and lists it in the [table] of MediaStore. */
        fun add(table: Uri, relPath: String, bytes: ByteArray, mime: String, modifiedSeconds: Long = 1_700_000_000L): File {
            // parentFile is non-null because relPath is resolved under the storage directory;
            // mkdirs creates the folders of the relative path.
            val file = File(Environment.getExternalStorageDirectory(), relPath).apply {
                parentFile!!.mkdirs()
                writeBytes(bytes)
            }
            // RELATIVE_PATH is the folder with a trailing slash: DCIM/Camera/a.jpg gives
            // DCIM/Camera/ and the display name a.jpg. A path without a slash gives the whole name
            // followed by a slash.
            rows.getOrPut(table.path) { mutableListOf() } += mapOf(
                MediaStore.MediaColumns._ID to nextId++,
                MediaStore.MediaColumns.RELATIVE_PATH to relPath.substringBeforeLast('/') + "/",
                MediaStore.MediaColumns.DISPLAY_NAME to relPath.substringAfterLast('/'),
                MediaStore.MediaColumns.SIZE to bytes.size.toLong(),
                MediaStore.MediaColumns.DATE_MODIFIED to modifiedSeconds,
                MediaStore.MediaColumns.DATE_TAKEN to modifiedSeconds * 1000,
                MediaStore.MediaColumns.MIME_TYPE to mime,
                MediaStore.MediaColumns.DATA to file.absolutePath,
                MediaStore.MediaColumns.IS_PENDING to 0,
                MediaStore.MediaColumns.IS_TRASHED to 0,
            )
            // As MediaStore does for a new row.
            RuntimeEnvironment.getApplication().contentResolver.notifyChange(table, null)
            return file
        }
    }
}
