/*
 * Lists the states a remote run can report, from idle and several blocked or error states to
 * progress counts and final tallies.
 */
package com.brivarix.app.remote

sealed interface RemoteRunStatus {
    data object Idle : RemoteRunStatus
    data object NotConfigured : RemoteRunStatus
    data object Disabled : RemoteRunStatus
    data object CredentialUnreadable : RemoteRunStatus
    data class PolicyBlocked(val reason: PolicyGateBlockReason) : RemoteRunStatus
    /**
     * Uses the same reason type as PolicyBlocked, so only the case itself tells which of the two
     * gates blocked the run.
     */
    data class MediaPolicyBlocked(val reason: PolicyGateBlockReason) : RemoteRunStatus
    data class RootFolderBlocked(val reason: RootFolderBlockReason) : RemoteRunStatus
    data class QueueCorrupted(val message: String) : RemoteRunStatus
    data class Running(val done: Int, val total: Int) : RemoteRunStatus
    data class Finished(val stored: Int, val failed: Int, val pending: Int) : RemoteRunStatus
}
