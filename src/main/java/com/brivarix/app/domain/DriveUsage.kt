package com.brivarix.app.domain

import com.brivarix.app.core.model.MediaType
import kotlin.math.roundToInt

/**
 * Breaks a drive's total size into [DriveUsageBreakdown]'s buckets, resting on the identity
 * total = used + free, and used = (sum of tracked-category bytes) + other. For this to hold,
 * "used" must be at least the sum of the tracked categories, even when the drive's reported free
 * space would otherwise underestimate it.
 */
object DriveUsage {

    /**
     * @param totalBytes total drive size.
     * @param reportedFreeBytes free space the volume reports; clamped to `[0, totalBytes]`.
     * @param categoryBytes per-category sizes; used space is taken as at least their sum.
     */
    fun breakdown(
        totalBytes: Long,
        reportedFreeBytes: Long,
        categoryBytes: Map<MediaType, Long>,
    ): DriveUsageBreakdown {
        // A zero or negative total becomes 1, so the percent division never divides by zero.
        val total = totalBytes.coerceAtLeast(1L)
        val freeReported = reportedFreeBytes.coerceIn(0L, total)
        val usedFromFree = (total - freeReported).coerceAtLeast(0L)
        val known = categoryBytes.values.sum().coerceAtLeast(0L)
        // Example: total 100, reported free 80, categories 30 gives usedFromFree 20, used 30, free
        // 70, other 0.
        val used = maxOf(usedFromFree, known).coerceAtMost(total)
        val free = (total - used).coerceAtLeast(0L)
        val other = (used - known).coerceAtLeast(0L)
        // Rounded, so a nearly full drive can show 100 while some space is still free.
        val percent = ((used.toDouble() / total) * 100).roundToInt()
        return DriveUsageBreakdown(
            usedBytes = used,
            freeBytes = free,
            otherBytes = other,
            percentUsed = percent,
        )
    }
}
