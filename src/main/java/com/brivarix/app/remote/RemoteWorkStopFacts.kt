/*
 * Optional facts about the last worker stop, a denied foreground start and an unclean shutdown,
 * each null when unknown.
 */
package com.brivarix.app.remote

data class RemoteWorkStopFacts(
    val lastStopReason: String? = null,
    val lastStopWorker: String? = null,
    val lastStopAtEpochSeconds: Long? = null,
    val foregroundDeniedError: String? = null,
    val foregroundDeniedAtEpochSeconds: Long? = null,
    val uncleanShutdownWorker: String? = null,
    val uncleanShutdownAtEpochSeconds: Long? = null,
    val uncleanShutdownDuringUpdate: Boolean? = null
)
