/*
 * Builds one health report from a list of remote queue entries by counting entries per state,
 * which it compares by enum name string. It also breaks the counts and bytes down per media type,
 * finds the newest stored time and picks the first in-flight upload. For permanently failed
 * entries it adds the oldest failure time and the most frequent failure code. Each failure code
 * comes from the entry's stored code when that code is known, and otherwise from the code embedded
 * in its legacy error text.
 */
package com.brivarix.app.remote

import com.brivarix.app.core.model.MediaType
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * Transient failures count as pending here, so they appear both in pendingMedia and per-type
 * pendingCount and again in failedTransientCount.
 */
private val PENDING_STATE_NAMES = setOf(
    RemoteItemState.QUEUED.name,
    RemoteItemState.OPENING.name,
    RemoteItemState.UPLOADING.name,
    RemoteItemState.COMPLETING.name,
    RemoteItemState.FAILED_TRANSIENT.name,
)

/**
 * BadSignature and UnknownDevice collapse into one SIGNATURE code, and any subtype not listed
 * falls to OTHER.
 */
fun coarseReasonCode(reason: RemoteFailReason): String = when (reason) {
    is RemoteFailReason.OAuthExpired -> RemoteQueueHealthCodes.OAUTH_EXPIRED
    is RemoteFailReason.DeviceRevoked -> RemoteQueueHealthCodes.REVOKED
    is RemoteFailReason.ReplayDetected -> RemoteQueueHealthCodes.REPLAY
    is RemoteFailReason.BadSignature,
    is RemoteFailReason.UnknownDevice -> RemoteQueueHealthCodes.SIGNATURE
    is RemoteFailReason.InvalidPayload -> RemoteQueueHealthCodes.INVALID_PAYLOAD
    is RemoteFailReason.TooLarge -> RemoteQueueHealthCodes.TOO_LARGE
    is RemoteFailReason.RateLimited -> RemoteQueueHealthCodes.RATE_LIMITED
    is RemoteFailReason.NetworkUnavailable -> RemoteQueueHealthCodes.NETWORK
    is RemoteFailReason.DriveUnavailable -> RemoteQueueHealthCodes.DRIVE_UNAVAILABLE
    else -> RemoteQueueHealthCodes.OTHER
}

/** Резерв: достаёт код из legacy `last_error` формата `"... (reason)"`. */
fun classifyLegacyLastError(lastError: String?): String {
    if (lastError == null) return RemoteQueueHealthCodes.OTHER
    // Takes the first parenthesised run of 3 to 40 lowercase letters or underscores, so "upload
    // failed (too_large)" yields TOO_LARGE. Text with no such group, or with a name not in the
    // list below, yields OTHER.
    val match = Regex("\\(([a-z_]{3,40})\\)").find(lastError) ?: return RemoteQueueHealthCodes.OTHER
    val code = match.groupValues[1]
    return when (code) {
        "oauth_expired" -> RemoteQueueHealthCodes.OAUTH_EXPIRED
        "bad_signature", "unknown_device" -> RemoteQueueHealthCodes.SIGNATURE
        "device_revoked" -> RemoteQueueHealthCodes.REVOKED
        "replay_detected" -> RemoteQueueHealthCodes.REPLAY
        "invalid_payload" -> RemoteQueueHealthCodes.INVALID_PAYLOAD
        "too_large" -> RemoteQueueHealthCodes.TOO_LARGE
        "rate_limited" -> RemoteQueueHealthCodes.RATE_LIMITED
        "drive_unavailable" -> RemoteQueueHealthCodes.DRIVE_UNAVAILABLE
        else -> RemoteQueueHealthCodes.OTHER
    }
}

/**
 * Needs a timestamp with an explicit offset; any parse failure gives null, and the callers then
 * skip that entry.
 */
private fun parseUpdatedAtEpochSeconds(updatedAt: String): Long? = try {
    OffsetDateTime.parse(updatedAt, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        .toEpochSecond()
} catch (_: Exception) {
    null
}

fun summarizeQueueHealth(
    entries: List<RemoteQueueEntry>,
    deviceState: RemoteDeviceStateReport? = null,
): RemoteQueueHealthReport {
    val pendingMedia = entries.count { it.state in PENDING_STATE_NAMES }
    val sent = entries.count { it.state == RemoteItemState.STORED.name }
    val suppressed = entries.count { it.state == RemoteItemState.SUPPRESSED.name }
    // Grouping uses the parsed type, so unknown type strings merge into the PHOTO group. Remaining
    // bytes are clamped at zero: size 1000 with 400 sent adds 600, but with 1200 sent adds 0. Only
    // types present in entries get a row.
    val pendingByType = entries
        .groupBy { parsedMediaType(it).name }
        .map { (mediaType, group) ->
            RemoteQueueCategoryReport(
                mediaType = mediaType,
                pendingCount = group.count { it.state in PENDING_STATE_NAMES },
                pendingBytes = group
                    .filter { it.state in PENDING_STATE_NAMES }
                    .sumOf { (it.size - it.bytesSent).coerceAtLeast(0) },
                storedCount = group.count { it.state == RemoteItemState.STORED.name },
                storedBytes = group
                    .filter { it.state == RemoteItemState.STORED.name }
                    .sumOf { it.size },
                failedCount = group.count { it.state == RemoteItemState.FAILED_PERMANENT.name },
            )
        }
        .sortedBy { mediaTypePriority(it.mediaType) }
    // Newest updatedAt among stored entries in epoch seconds, or null when none parse.
    val lastSentAt = entries
        .asSequence()
        .filter { it.state == RemoteItemState.STORED.name }
        .mapNotNull { parseUpdatedAtEpochSeconds(it.updatedAt) }
        .maxOrNull()
    // Only the first in-flight entry in list order is reported; any others are ignored.
    val activeUpload = entries.firstOrNull {
        it.state == RemoteItemState.OPENING.name ||
            it.state == RemoteItemState.UPLOADING.name ||
            it.state == RemoteItemState.COMPLETING.name
    }
    val failedTransient = entries.count { it.state == RemoteItemState.FAILED_TRANSIENT.name }
    val failedPermanentEntries = entries.filter { it.state == RemoteItemState.FAILED_PERMANENT.name }
    // With no permanent failures, the failure count is zero and the failure time and code are
    // null.
    if (failedPermanentEntries.isEmpty()) {
        return RemoteQueueHealthReport(
            failedPermanentCount = 0,
            oldestFailedPermanentAt = null,
            failedPermanentCode = null,
            pendingMedia = pendingMedia,
            sent = sent,
            suppressed = suppressed,
            deviceState = deviceState,
            pendingByType = pendingByType,
            lastSentAt = lastSentAt,
            activeUploadMediaType = activeUpload?.let { parsedMediaType(it).name },
            activeUploadBytesSent = activeUpload?.bytesSent,
            activeUploadSize = activeUpload?.size,
            failedTransientCount = failedTransient,
        )
    }
    // This can still be null when no failed entry has a parseable timestamp.
    val oldestEpoch = failedPermanentEntries.mapNotNull { parseUpdatedAtEpochSeconds(it.updatedAt) }.minOrNull()
    val codeCounts = HashMap<String, Int>()
    for (entry in failedPermanentEntries) {
        // A stored code is trusted only if it is one of the known codes; anything else, including
        // null, goes through the legacy text parser.
        val code = entry.lastErrorCode?.takeIf { it in RemoteQueueHealthCodes.ALL }
            ?: classifyLegacyLastError(entry.lastError)
        codeCounts[code] = (codeCounts[code] ?: 0) + 1
    }
    // The highest count wins, and a tie goes to the code that sorts first as a string. first()
    // cannot throw because at least one failed entry exists.
    val dominantCode = codeCounts.entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .first()
        .key
    return RemoteQueueHealthReport(
        failedPermanentCount = failedPermanentEntries.size,
        oldestFailedPermanentAt = oldestEpoch,
        failedPermanentCode = dominantCode,
        pendingMedia = pendingMedia,
        sent = sent,
        suppressed = suppressed,
        deviceState = deviceState,
        pendingByType = pendingByType,
        lastSentAt = lastSentAt,
        activeUploadMediaType = activeUpload?.let { parsedMediaType(it).name },
        activeUploadBytesSent = activeUpload?.bytesSent,
        activeUploadSize = activeUpload?.size,
        failedTransientCount = failedTransient,
    )
}

/**
 * Fixed display order with unknown names last; sortedBy is stable, so equal priorities keep their
 * grouping order.
 */
private fun mediaTypePriority(mediaType: String): Int = when (mediaType) {
    "PHOTO" -> 0
    "VIDEO" -> 1
    "DOCUMENT" -> 2
    "AUDIO" -> 3
    "MESSENGER_MEDIA" -> 4
    else -> 5
}

/** The entry's media type; an unknown name counts as a photo. */
fun parsedMediaType(entry: RemoteQueueEntry): MediaType =
    runCatching { MediaType.valueOf(entry.mediaType) }.getOrDefault(MediaType.PHOTO)
