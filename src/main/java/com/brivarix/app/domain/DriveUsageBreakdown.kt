package com.brivarix.app.domain

/** A drive's used, free and other (untracked) bytes, and the used share in percent. */
data class DriveUsageBreakdown(
    val usedBytes: Long,
    val freeBytes: Long,
    val otherBytes: Long,
    val percentUsed: Int,
)
