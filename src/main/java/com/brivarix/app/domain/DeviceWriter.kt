package com.brivarix.app.domain

import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

/** The path-based read/write surface needed from a browsable device. */
interface DeviceWriter {
    /** Opens [relPath] for writing. */
    @Throws(FileNotFoundException::class)
    fun openOut(relPath: String): OutputStream

    /** Opens a source file for reading. Throws if it cannot be opened. */
    @Throws(FileNotFoundException::class)
    fun openIn(relPath: String): InputStream

    /** Renames [fromRelPath] to [toRelPath]; returns false if it can't. */
    fun rename(fromRelPath: String, toRelPath: String): Boolean

    /** Whether [relPath] can be written to. */
    fun isWritable(relPath: String): Boolean

    /** Tells the media scanner about the file at [relPath]. */
    fun notifyMediaScanner(relPath: String)

    /** Does a file exist at [relPath]? */
    fun exists(relPath: String): Boolean

    /** Deletes the file at [relPath]; false when it could not be deleted. */
    fun delete(relPath: String): Boolean
}
