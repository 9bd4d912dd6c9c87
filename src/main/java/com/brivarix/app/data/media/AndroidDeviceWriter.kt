/*
 * Performs file operations on paths relative to the external storage root: existence checks,
 * opening streams, no-overwrite renames, deletes and media scanner notifications. All methods
 * except isWritable resolve paths through resolveContained, which throws IllegalArgumentException
 * when the canonical path leaves the root; openOut creates missing parent folders before writing.
 */
package com.brivarix.app.data.media

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import com.brivarix.app.domain.DeviceWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Implementação de [DeviceWriter] usando a raiz de armazenamento do aparelho.
 * [notifyMediaScanner] chama [MediaScannerConnection.scanFile] para o arquivo.
 *
 * Pastas intermediárias são criadas sob demanda (`mkdirs`).
 */
public class AndroidDeviceWriter(private val context: Context) : DeviceWriter {

    private val root: File get() = Environment.getExternalStorageDirectory()

    override fun exists(relPath: String): Boolean =
        resolveContained(root, relPath).exists()

    /**
     * Decides from the path text alone, without touching the file system; paths beginning with
     * Android/data/ or Android/obb/ are reported as not writable.
     */
    override fun isWritable(relPath: String): Boolean =
        !relPath.startsWith("Android/data/") && !relPath.startsWith("Android/obb/")

    override fun openOut(relPath: String): OutputStream {
        val file = resolveContained(root, relPath)
        file.parentFile?.mkdirs()
        return FileOutputStream(file)
    }

    override fun openIn(relPath: String): InputStream =
        FileInputStream(resolveContained(root, relPath))

    override fun rename(fromRelPath: String, toRelPath: String): Boolean {
        val from = resolveContained(root, fromRelPath)
        val to = resolveContained(root, toRelPath)
        // Parents are created before the existence check, so a refused rename can still leave new
        // empty folders.
        to.parentFile?.mkdirs()
        // não sobrescreve destinos existentes
        if (to.exists()) return false
        // File.renameTo reports failure by returning false rather than throwing.
        return from.renameTo(to)
    }

    override fun delete(relPath: String): Boolean =
        resolveContained(root, relPath).delete()

    override fun notifyMediaScanner(relPath: String) {
        val file = resolveContained(root, relPath)
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }
}

/**
 * Helper interno para [AndroidDeviceWriter] e [AndroidDeviceFileChecker]: resolve
 * [relPath] sob [root], rejeitando caminhos que escapem do armazenamento com
 * traversal (`../`).
 */
internal fun resolveContained(root: File, relPath: String): File {
    val file = File(root, relPath)
    val canonicalRoot = root.canonicalFile
    val canonicalFile = file.canonicalFile
    // Appending the separator stops a sibling with a shared prefix from passing, e.g. root /a/b
    // rejects /a/bc but accepts /a/b/c; the root itself is accepted too.
    if (canonicalFile != canonicalRoot &&
        !canonicalFile.path.startsWith(canonicalRoot.path + File.separator)
    ) {
        throw IllegalArgumentException("Caminho fora do armazenamento do aparelho: \"$relPath\"")
    }
    return file
}
