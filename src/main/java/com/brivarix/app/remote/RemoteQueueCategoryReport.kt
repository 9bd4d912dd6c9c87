package com.brivarix.app.remote

import kotlinx.serialization.Serializable

/**
 * Totals for one media type. Pending and stored carry byte sums, failures only a count.
 */
@Serializable
data class RemoteQueueCategoryReport(

    val mediaType: String,

    val pendingCount: Int,

    val pendingBytes: Long,

    val storedCount: Int,

    val storedBytes: Long,

    val failedCount: Int

)
