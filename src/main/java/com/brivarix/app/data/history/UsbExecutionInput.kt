package com.brivarix.app.data.history

/**
 * One USB execution ready to be recorded. Carries the raw, already-computed facts
 * (counters + strings) for a single run.
 *
 *  - [status]              -> outcome of the run
 *  - [copied]/[aliased]/[skipped]/[failed]
 *                          -> the per-run counters
 *  - [bytesCopiedThisRun]  -> the bytes copied THIS RUN only (never the every-file index total)
 *  - [indexTotalFiles]/[indexTotalBytes]
 *                          -> the totals from the index
 *  - [freeBytesAtRecord]   -> free space sampled when the run is recorded, if known
 *  - [perCategory]         -> optional per-category counts
 */
data class UsbExecutionInput(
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
    val indexTotalFiles: Int,
    val indexTotalBytes: Long,
    val freeBytesAtRecord: Long?,
    val perCategory: UsbPerCategoryCountsV1? = null,
)
