package com.brivarix.app.remote

import kotlinx.serialization.Serializable

/**
 * The remote backup server's API as the app speaks it (WordPress REST): the routes under the
 * endpoint, the signature headers ([RemoteSigner] over method, path, timestamp, nonce and body)
 * and the request and reply bodies not already modelled ([PingResult], [RemoteUploadItem],
 * [CompleteUploadResult], [RemoteQueueHealthReport]). Errors come as [Error] with a non-2xx status.
 */
object RemoteWire {
    const val ENROLL = "/wp-json/brivarix/v1/enroll"
    const val PING = "/wp-json/brivarix/v1/ping"
    const val UPLOAD_OPEN = "/wp-json/brivarix/v1/upload/open"
    const val UPLOAD_COMPLETE = "/wp-json/brivarix/v1/upload/complete"
    const val UPLOAD_REFRESH = "/wp-json/brivarix/v1/upload/refresh"
    const val RECONCILE = "/wp-json/brivarix/v1/reconcile"
    const val QUEUE_HEALTH = "/wp-json/brivarix/v1/queue-health"

    const val HEADER_DEVICE = "X-Brivarix-Device"
    const val HEADER_TIMESTAMP = "X-Brivarix-Timestamp"
    const val HEADER_NONCE = "X-Brivarix-Nonce"
    const val HEADER_SIGNATURE = "X-Brivarix-Signature"

    /** Reply status of an open or a refresh. */
    const val READY = "ready"
    const val DUPLICATE = "duplicate"

    @Serializable
    data class EnrollRequest(val deviceId: String, val label: String, val folderName: String)

    @Serializable
    data class EnrollReply(val deviceSecretHex: String, val capabilities: Set<String> = emptySet(), val rootFolder: String? = null)

    @Serializable
    data class OpenReply(
        val status: String,
        val uploadId: String,
        val sessionUri: String? = null,
        val chunkBytes: Int? = null,
        val expiresAtEpochSeconds: Long? = null,
        val driveFileId: String? = null,
    )

    @Serializable
    data class UploadRef(val uploadId: String)

    @Serializable
    data class ReconcileRequest(val uploadIds: List<String>)

    /** Actions are "present", "reupload" or "suppressed" per upload id. */
    @Serializable
    data class ReconcileReply(val policy: String, val actions: Map<String, String> = emptyMap())

    @Serializable
    data class Error(val code: String = "", val message: String = "")
}
