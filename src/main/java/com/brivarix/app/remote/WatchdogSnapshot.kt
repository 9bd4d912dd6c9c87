/*
 * Holds a pending count with nullable epoch-second timestamps and the current time.
 */
package com.brivarix.app.remote

data class WatchdogSnapshot(
    val pendingCount: Int,
    val lastStoredAtEpochSeconds: Long?,
    val lastRecoveryAtEpochSeconds: Long?,
    val nightlyWindowStartEpochSeconds: Long?,
    val nowEpochSeconds: Long,
)
