package com.brivarix.app.remote

/** Outcome of opening an upload. */
sealed interface OpenUploadResult {
    /**
     * Upload still needed; unlike Duplicate, this carries the session details to continue.
     */
    data class Ready(
        val uploadId: String,
        val sessionUri: String,
        val chunkBytes: Int,
        val expiresAtEpochSeconds: Long,
    ) : OpenUploadResult

    /** File already on Drive; nothing left to upload. */
    data class Duplicate(val uploadId: String, val driveFileId: String) : OpenUploadResult
}
