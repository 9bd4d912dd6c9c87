/*
 * Holds one USB drive's backup history as a kotlinx-serializable record: identity, names,
 * timestamps, protected-file totals and last known free space.
 */
package com.brivarix.app.data.history

import kotlinx.serialization.Serializable

/**
 * Only driveId, label and lastSeenAt lack defaults, so decoding requires them, while input missing
 * any other field still decodes.
 */
@Serializable
data class UsbDriveHistoryV1(
    val driveId: String,
    val label: String,
    val aliases: List<String> = emptyList(),
    val firstBackupAt: String? = null,
    val lastBackupAt: String? = null,
    val lastSeenAt: String,
    val protectedFiles: Int = 0,
    val protectedBytes: Long = 0L,
    val lastKnownFreeBytes: Long? = null,
)
