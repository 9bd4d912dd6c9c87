package com.brivarix.app.remote

import kotlinx.serialization.Serializable

/**
 * One item of the remote upload queue (and of the upload checkpoints): the [RemoteUploadItem]
 * fields plus its [state] (a [RemoteItemState] name) and the upload session it is in.
 * [updatedAt] is an ISO offset date-time.
 */
@Serializable
data class RemoteQueueEntry(
    val src: String,
    val dst: String,
    val sha256: String,
    val size: Long,
    val mime: String,
    val mtime: Long,
    val takenAt: Long?,
    val mediaId: Long?,
    val state: String,
    val mediaType: String,
    val uploadId: String? = null,
    val sessionUri: String? = null,
    val chunkBytes: Int? = null,
    val bytesSent: Long = 0,
    val driveFileId: String? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val attempts: Int = 0,
    val retryCount: Int = 0,
    val retryAt: Long? = null,
    val nextAttemptAt: Long? = null,
    val cooldownUntil: Long? = null,
    val updatedAt: String = "",
) {
    /** The last failure's code, as the queue health reads it. */
    val lastErrorCode: String? get() = errorCode

    /** The last failure's message, as the queue health reads it. */
    val lastError: String? get() = errorMessage
}
