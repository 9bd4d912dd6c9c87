package com.brivarix.app.data.drive

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implementação [DriveFs] sobre [File], com todos os caminhos relativos a [root]. As saídas
 * abertas por [openOut] e [openAppend] fazem `flush()` e `FileDescriptor.sync()` antes de fechar.
 */
class FileDriveFs(private val root: File) : DriveFs {

    init {
        root.mkdirs()
    }

    override fun exists(rel: String): Boolean = file(rel).exists()

    override fun isDirectory(rel: String): Boolean = file(rel).isDirectory

    override fun size(rel: String): Long = file(rel).length()

    /**
     * File.list() returns null when the path is not a directory or cannot be read, so the result
     * is an empty list.
     */
    override fun list(rel: String): List<String> = file(rel).list()?.toList().orEmpty()

    override fun mkdirs(rel: String) {
        val f = file(rel)
        if (!f.exists()) f.mkdirs()
    }

    override fun openIn(rel: String): InputStream = FileInputStream(file(rel))

    override fun openOut(rel: String): OutputStream {
        val f = file(rel)
        f.parentFile?.mkdirs()
        return object : FileOutputStream(f) {
            private val closed = AtomicBoolean(false)

            override fun close() {
                // The flag makes close() idempotent, so a second call returns at once instead of
                // flushing and syncing a descriptor that is already closed.
                if (!closed.compareAndSet(false, true)) return
                try {
                    flush()
                    // sync() pushes the written bytes to the device before close. The finally
                    // block still closes the descriptor when flush() or sync() throws.
                    fd.sync()
                } finally {
                    super.close()
                }
            }
        }
    }

    override fun openAppend(rel: String): OutputStream {
        val f = file(rel)
        f.parentFile?.mkdirs()
        // Append mode keeps the existing content. close() behaves as in openOut.
        return object : FileOutputStream(f, true) {
            private val closed = AtomicBoolean(false)

            override fun close() {
                if (!closed.compareAndSet(false, true)) return
                try {
                    flush()
                    fd.sync()
                } finally {
                    super.close()
                }
            }
        }
    }

    override fun rename(fromRel: String, toRel: String): Boolean {
        val from = file(fromRel)
        val to = file(toRel)
        to.parentFile?.mkdirs()
        // Jamais substitui um destino que já existe. A checagem não é atômica em relação ao
        // renameTo.
        if (to.exists()) return false
        return from.renameTo(to)
    }

    override fun delete(rel: String): Boolean {
        // require throws IllegalArgumentException before any file is touched.
        require(isDeletable(rel)) {
            "Recusado: \"$rel\" não é um arquivo de controle do app. O CHUPA CABRA nunca " +
                "apaga foto do usuário."
        }
        return file(rel).delete()
    }

    override fun freeBytes(): Long = root.usableSpace

    /** Resolve [rel] em relação a [root], barrando travessia de caminho (`..`, symlink para fora). */
    private fun file(rel: String): File {
        // An empty rel means root itself. Callers use '/' in every case, converted here to the
        // platform separator.
        val target = if (rel.isEmpty()) root else File(root, rel.replace('/', File.separatorChar))
        val rootCanonical = root.canonicalFile
        val canonical = target.canonicalFile
        // Canonical paths resolve `..` and symlinks. The appended separator stops a sibling such
        // as "/x/root2" from passing as a prefix of "/x/root".
        require(canonical == rootCanonical || canonical.path.startsWith(rootCanonical.path + File.separator)) {
            "Caminho fora do drive: \"$rel\""
        }
        return target
    }

    /**
     * [delete] só atua em arquivos `.brivarix-part`, em arquivos de controle do app e nos
     * temporários (`.tmp`, `.bak`, `.tmp-prev`) desses arquivos de controle.
     */
    private fun isDeletable(rel: String): Boolean = when {
        rel.endsWith(".brivarix-part") -> true

        // The removals are chained, so "CHUPA CABRA/.brivarix-drive.json.tmp" reduces to the
        // control file and passes.
        rel.endsWith(".tmp") || rel.endsWith(".bak") || rel.endsWith(".tmp-prev") ->
            isControlPath(rel.removeSuffix(".tmp").removeSuffix(".bak").removeSuffix(".tmp-prev"))

        else -> isControlPath(rel)
    }

    private fun isControlPath(rel: String): Boolean = rel.run {
        // The match is on the literal rel with '/' separators, compared before file() resolves it.
        this == "$CONTROL_ROOT/.brivarix" ||
                startsWith("$CONTROL_ROOT/.brivarix/") ||
                this == "$CONTROL_ROOT/.brivarix-drive.json"
    }

    companion object {
        /** A árvore de controle do app. */
        const val CONTROL_ROOT = "CHUPA CABRA"
    }
}
