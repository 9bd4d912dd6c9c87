package com.brivarix.app.data.drive

import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream

// Abstração do sistema de arquivos do drive montado.
interface DriveFs {
    // Caminho relativo ao volume raiz, sempre com "/" (ex.: "CHUPA CABRA/profiles/x.json").
    fun exists(rel: String): Boolean
    fun isDirectory(rel: String): Boolean
    // Tamanho do arquivo em bytes.
    fun size(rel: String): Long
    fun list(rel: String): List<String>
    fun mkdirs(rel: String)
    fun openIn(rel: String): InputStream
    /**
     * Failure to open is reported only as FileNotFoundException, which DriveMarker.save passes on
     * to its callers.
     */
    @Throws(FileNotFoundException::class)
    fun openOut(rel: String): OutputStream
    @Throws(FileNotFoundException::class)
    fun openAppend(rel: String): OutputStream
    /**
     * Outcome is a Boolean, not an exception, so callers must check the returned value.
     */
    fun rename(fromRel: String, toRel: String): Boolean
    fun delete(rel: String): Boolean
    // Bytes livres no volume.
    fun freeBytes(): Long
}
