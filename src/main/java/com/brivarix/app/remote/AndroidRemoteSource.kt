package com.brivarix.app.remote

import android.content.ContentResolver
import android.os.Environment
import com.brivarix.app.core.model.MediaCandidate
import com.brivarix.app.core.model.MediaType
import com.brivarix.app.data.media.MediaStoreOpener
import java.io.File
import java.io.InputStream

/**
 * [RemoteSource] de produção: resolve o `src` (caminho relativo ao
 * armazenamento externo) vindo da resposta de open-upload e delega a
 * abertura ao [MediaStoreOpener].
 *
 * O caminho só é aberto depois de verificado que ele fica dentro do
 * armazenamento externo, o que barra uma resposta que aponte para fora dele.
 */
class AndroidRemoteSource(contentResolver: ContentResolver) : RemoteSource {

    private val delegate = MediaStoreOpener(contentResolver)

    /**
     * Read again on every access; open reads it twice.
     */
    @Suppress("DEPRECATION")
    private val root: File
        get() = Environment.getExternalStorageDirectory()

    override fun open(item: RemoteUploadItem): InputStream {
        val target = File(root, item.src)
        // Canonical paths resolve ".." and symlinks, so a src like "../x" cannot pass the prefix
        // test.
        require(isWithinRoot(root.canonicalFile, target.canonicalFile)) {
            "Caminho fora do armazenamento do aparelho: \"${item.src}\""
        }

        // An unknown or differently cased mediaType falls back to PHOTO instead of failing the
        // open.
        val type = runCatching { MediaType.valueOf(item.mediaType) }.getOrDefault(MediaType.PHOTO)
        val candidate = MediaCandidate(
            mediaId = item.mediaId,
            srcRelPath = item.src,
            absolutePath = target.absolutePath,
            sizeBytes = item.size,
            mtimeMs = item.mtime,
            takenAtMs = item.takenAt,
            mimeType = item.mime,
            mediaType = type,
        )

        return delegate.open(candidate)
    }
}

/** Verdadeiro se [candidateTarget] é a própria raiz ou fica abaixo dela (ambos canônicos). */
fun isWithinRoot(canonicalRoot: File, candidateTarget: File): Boolean =
    candidateTarget == canonicalRoot ||
        candidateTarget.path.startsWith(canonicalRoot.path + File.separator)
