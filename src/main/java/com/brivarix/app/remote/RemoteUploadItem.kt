package com.brivarix.app.remote

import kotlinx.serialization.Serializable

/**
 * The planner sets src and dst to the same relative path and mediaType to an enum name.
 */
@Serializable
data class RemoteUploadItem(
    val src: String,
    val dst: String,
    val sha256: String,
    val size: Long,
    val mime: String,
    val mtime: Long,
    val takenAt: Long?,
    // Source identity for local/remote correlation diagnostics; optional for callers that omit it.
    val mediaId: Long? = null,
    val mediaType: String = "PHOTO",
)
