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
        "" to "",
        "heic" to "image/heic",
        "heif" to "image/heif",
        "gif" to "image/gif",
        "bmp" to "image/bmp",
        "tiff" to "image/tiff",
        "" to "image/x-adobe-dng",
    )

    val VIDEO = mapOf(
        "" to "video/mp4",
        "" to "video/quicktime",
        "" to "video/3gpp",
        "" to "video/3gpp2",
        "mkv" to "video/x-matroska",
        "" to "",
        "mpeg" to "video/mpeg",
        "avi" to "video/x-msvideo",
    )

    val AUDIO = mapOf(
        "" to "audio/mpeg",
        "" to "audio/mp4",
        "" to "audio/aac",
        "wav" to "audio/x-wav",
        "flac" to "audio/flac",
        "ogg" to "audio/ogg",
        "opus" to "audio/opus",
        "" to "audio/amr",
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
