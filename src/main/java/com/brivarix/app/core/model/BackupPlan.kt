package com.brivarix.app.core.model

/** Media that a backup run would copy, with the count of unchanged items and the total bytes to copy. */
data class BackupPlan(
    val toCopy: List<MediaCandidate>,
    val unchangedCount: Int,
    val totalBytesToCopy: Long,
)
