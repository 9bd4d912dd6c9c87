package com.brivarix.app.data.index.schema

import kotlinx.serialization.Serializable

/**
 * One file in the drive index. [dst] is relative to `CHUPA CABRA/<folderName>/`; [copiedAt] is an
 * ISO offset date-time; [mediaType] is a `MediaType` name; [aliases] are other sources with the same
 * content.
 */
@Serializable
data class IndexEntryV1(
    val src: String,
    val dst: String,
    val sha256: String,
    val size: Long,
    val mtime: Long,
    val takenAt: Long? = null,
    val mime: String,
    val copiedAt: String,
    val verified: Boolean,
    val mediaType: String,
    val aliases: List<String> = emptyList(),
)
