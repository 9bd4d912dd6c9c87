package com.brivarix.app.remote

import kotlinx.serialization.Serializable

/**
 * The queue health the heartbeat sends to the server: counts by state and type, the dominant
 * permanent failure code, the upload in flight and the device state. Times are epoch seconds.
 */
@Serializable
data class RemoteQueueHealthReport(
    val failedPermanentCount: Int,
    val oldestFailedPermanentAt: Long?,
    val failedPermanentCode: String?,
    val pendingMedia: Int,
    val sent: Int,
    val suppressed: Int,
    val deviceState: RemoteDeviceStateReport?,
    val pendingByType: List<RemoteQueueCategoryReport>,
    val lastSentAt: Long?,
    val activeUploadMediaType: String?,
    val activeUploadBytesSent: Long?,
    val activeUploadSize: Long?,
    val failedTransientCount: Int,
) {
    /** Items still waiting to be stored, as the watchdog reads them. */
    val queuedCount: Int? get() = pendingMedia

    /** When the newest item was stored, as the watchdog reads it. */
    val lastStoredAtEpochSeconds: Long? get() = lastSentAt
}
