package com.brivarix.app.data.history

import kotlinx.serialization.Serializable

/**
 * One USB execution run: drive identity, timing, status, per-run counts and
 * the totals on the drive after the run.
 *
 * `perCategory` is optional and defaults to null, so serialized records
 * without that key still deserialize.
 */
@Serializable
public data class UsbExecutionRecordV1(
    val driveId: String,
    val driveLabel: String,
    val startedAt: String,
    val finishedAt: String,
    val status: UsbExecutionStatus,
    val copied: Int,
    val aliased: Int,
    val skipped: Int,
    val failed: Int,
    val bytesCopiedThisRun: Long,
    val totalFilesAfter: Int,
    val totalBytesAfter: Long,
    // Per-category counts for this run; null when absent.
    val perCategory: UsbPerCategoryCountsV1? = null,
)
