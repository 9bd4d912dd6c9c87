package com.brivarix.app.data.history

import kotlinx.serialization.Serializable

/**
 * All fields default, so decoding accepts absent keys as zero or null.
 */
@Serializable
data class UsbLifetimeTotalsV1(
    val executionCount: Long = 0,
    val filesCopiedAllTime: Long = 0,
    val bytesWrittenAllTime: Long = 0,
    /** Key of the last execution already applied to these totals. */
    val lastAppliedExecutionKey: String? = null,
)
