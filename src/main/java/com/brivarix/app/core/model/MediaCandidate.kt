package com.brivarix.app.core.model

// A single media item the user intends to back up.
// mediaId and absolutePath may be null when the source does not provide them.
data class MediaCandidate(
    val mediaId: Long?,
    override val srcRelPath: String,
    val absolutePath: String?,
    val sizeBytes: Long,
    val mtimeMs: Long,
    val takenAtMs: Long? = null,
    val mimeType: String,
    override val isPending: Boolean = false,
    override val isTrashed: Boolean = false,
    val mediaType: MediaType = MediaType.PHOTO,
) : MediaExclusionSubject
