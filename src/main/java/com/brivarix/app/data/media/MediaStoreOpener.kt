package com.brivarix.app.data.media

import android.content.ContentResolver
import android.content.ContentUris
import android.provider.MediaStore
import com.brivarix.app.core.model.MediaCandidate
import com.brivarix.app.core.model.MediaOpener
import com.brivarix.app.core.model.MediaType
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * MediaStore-backed implementation of [MediaOpener].
 *
 * Opens the item by its absolute path when that file is readable.
 * Otherwise opening falls back to a per-type [ContentResolver] strategy
 * using the media item id:
 *
 * - Images  → [MediaStore.Images.Media.EXTERNAL_CONTENT_URI]
 * - Video   → [MediaStore.Video.Media.EXTERNAL_CONTENT_URI]
 * - Audio   → [MediaStore.Audio.Media.EXTERNAL_CONTENT_URI]
 * - Document → [MediaStore.Files] getContentUri("external")
 * - Messenger → NO FALLBACK. Throws [IOException] instead.
 *
 * All fallback table references are derived from the media type, never from suffixes.
 */
class MediaStoreOpener(
    private val contentResolver: ContentResolver,
) : MediaOpener {

    @Throws(IOException::class)
    override fun open(item: MediaCandidate): InputStream {
        val absPath = item.absolutePath
        if (absPath != null) {
            val file = File(absPath)
            if (file.canRead()) {
                return FileInputStream(file)
            }
        }

        // Messenger media must NEVER fall back to ContentResolver.
        if (item.mediaType == MediaType.MESSENGER_MEDIA) {
            throw IOException("Sem caminho absoluto legível para mídia de mensageiro: ${item.srcRelPath} (sem fallback de ContentResolver)")
        }

        // Fallback: use original media type to select the proper MediaStore table.
        // No suffix-based table inference.
        val mediaId = item.mediaId
            ?: throw IOException("Sem caminho absoluto nem mediaId para ${item.srcRelPath}")

        val tableUri = when (fallbackTableFor(item.mediaType)) {
            MediaStoreFallbackTable.IMAGES -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            MediaStoreFallbackTable.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            MediaStoreFallbackTable.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            MediaStoreFallbackTable.FILES -> MediaStore.Files.getContentUri("external")
            MediaStoreFallbackTable.NONE ->
                throw IOException("Sem fallback de ContentResolver para ${item.mediaType}: ${item.srcRelPath}")
        }
        val contentUri = ContentUris.withAppendedId(tableUri, mediaId)
        val requireUri = MediaStore.setRequireOriginal(contentUri)
        return contentResolver.openInputStream(requireUri)
            ?: throw IOException("Não foi possível abrir $requireUri")
    }
}

/**
 * Determines the MediaStore table that should be queried as a ContentResolver
 * fallback for the original media item. Derived from the item's [MediaType]
 * — never from string suffixes.
 */
fun fallbackTableFor(mediaType: MediaType): MediaStoreFallbackTable = when (mediaType) {
    MediaType.PHOTO -> MediaStoreFallbackTable.IMAGES
    MediaType.VIDEO -> MediaStoreFallbackTable.VIDEO
    MediaType.AUDIO -> MediaStoreFallbackTable.AUDIO
    MediaType.DOCUMENT -> MediaStoreFallbackTable.FILES
    MediaType.MESSENGER_MEDIA -> MediaStoreFallbackTable.NONE
}
