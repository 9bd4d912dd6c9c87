package com.brivarix.app.data.media

import android.os.Environment
import com.brivarix.app.core.model.MediaCandidate
import com.brivarix.app.core.model.MediaType
import java.io.File

/**
 * Scanner de mídias de mensageiros via [File] direto sobre `<external>/Android/media/<pkg>`.
 *
 * Filtros aplicados:
 * - Apenas pacotes em [MessengerMediaAllowlist.PACKAGES].
 * - Somente arquivos cuja extensão [KnownMediaExtensions] classifica.
 * - Ignora entradas com `length() == 0`.
 * - A pasta do pacote precisa estar canonicamente dentro da raiz externa, e cada
 *   arquivo canonicamente dentro da pasta do pacote (protege contra symlinks).
 *
 * O conteúdo dos arquivos não é lido; só metadados (`length` + `lastModified`).
 * Falhas de I/O em um pacote ou arquivo apenas pulam aquela entrada.
 */
class MessengerMediaScanner(
    private val externalStorageRoot: File = Environment.getExternalStorageDirectory(),
) {
    fun scan(): List<MediaCandidate> {
        val out = mutableListOf<MediaCandidate>()
        val canonicalRoot = try {
            externalStorageRoot.canonicalFile
        } catch (e: Exception) {
            return out
        }
        for (pkg in MessengerMediaAllowlist.PACKAGES) {
            try {
                val pkgRoot = File(externalStorageRoot, "Android/media/$pkg")
                if (!pkgRoot.isDirectory) continue
                val canonicalPkgRoot = pkgRoot.canonicalFile
                if (!canonicalPkgRoot.isCanonicallyContained(canonicalRoot)) continue
                val walker = pkgRoot.walkTopDown()
                for (entry in walker) {
                    try {
                        if (!entry.isFile || entry.length() <= 0L) continue
                        val canonicalEntry = entry.canonicalFile
                        if (!canonicalEntry.isCanonicallyContained(canonicalPkgRoot)) continue
                        val name = entry.name
                        val classified = KnownMediaExtensions.classify(name) ?: continue
                        val (type, mime) = classified
                        val relPath = canonicalEntry
                            .relativeTo(canonicalRoot)
                            .path
                            .replace(File.separatorChar, '/')
                        out += MediaCandidate(
                            mediaId = null,
                            srcRelPath = relPath,
                            absolutePath = canonicalEntry.absolutePath,
                            sizeBytes = entry.length(),
                            mtimeMs = entry.lastModified(),
                            takenAtMs = null,
                            mimeType = mime,
                            isPending = false,
                            isTrashed = false,
                            mediaType = MediaType.MESSENGER_MEDIA,
                        )
                    } catch (e: Exception) {
                        // Arquivo ilegível: pula.
                    }
                }
            } catch (e: Exception) {
                // Pacote inacessível: pula.
            }
        }
        return out
    }

    /**
     * `this` está dentro de `container` se seu caminho é o próprio `container` ou
     * começa com `container` seguido do separador. Espera caminhos canônicos.
     */
    private fun File.isCanonicallyContained(container: File): Boolean {
        return this == container || path.startsWith(container.path + File.separator)
    }
}
