package com.brivarix.app.data.media

import com.brivarix.app.core.model.MediaType

/**
 * Allowlist of media file extensions and their expected MIME types.
 *
 * Everything not in these maps is not classified.
 */
object KnownMediaExtensions {

    /** Map: extension (lowercase, no dot) -> expected MIME type for that category. */
    val IMAGE = mapOf(
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "webp" to "image/webp",
        "heic" to "image/heic",
        "heif" to "image/heif",
        "gif" to "image/gif",
        "bmp" to "image/bmp",
        "tiff" to "image/tiff",
        "dng" to "image/x-adobe-dng",
    )

    val VIDEO = mapOf(
        "mp4" to "video/mp4",
        "mov" to "video/quicktime",
        "3gp" to "video/3gpp",
        "3g2" to "video/3gpp2",
        "mkv" to "video/x-matroska",
        "webm" to "video/webm",
        "mpeg" to "video/mpeg",
        "avi" to "video/x-msvideo",
    )

    val AUDIO = mapOf(
        "mp3" to "audio/mpeg",
        "m4a" to "audio/mp4",
        "aac" to "audio/aac",
        "wav" to "audio/x-wav",
        "flac" to "audio/flac",
        "ogg" to "audio/ogg",
        "opus" to "audio/opus",
        "amr" to "audio/amr",
    )

    /** Document types, taken from [DocumentMimeAllowlist]. */
    val DOCUMENT: Map<String, String> get() = DocumentMimeAllowlist.EXTENSION_TO_MIME

    /**
     * Classifies a file by its extension.
     *
     * @param fileName The file name including extension.
     * @return Pair of (MediaType, expectedMime) or null if extension is not supported.
     */
    fun classify(fileName: String): Pair<MediaType, String>? {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when {
            ext in IMAGE -> MediaType.PHOTO to IMAGE[ext]!!
            ext in VIDEO -> MediaType.VIDEO to VIDEO[ext]!!
            ext in AUDIO -> MediaType.AUDIO to AUDIO[ext]!!
            ext in DOCUMENT -> MediaType.DOCUMENT to DOCUMENT[ext]!!
            else -> null
        }
    }
}
