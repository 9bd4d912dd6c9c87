@file:JvmName("RootFolderPolicyKt")

package com.brivarix.app.remote

/**
 * Without a ping nothing is checked, and the run is blocked as NO_FRESH_PING.
 */
fun resolveRootFolderGate(freshPing: PingResult?): RootFolderGateDecision = when (freshPing) {
    null -> RootFolderGateDecision.Blocked(RootFolderBlockReason.NO_FRESH_PING)
    else -> RootFolderPolicy.verify(freshPing.capabilities, freshPing.rootFolder)?.let {
        RootFolderGateDecision.Blocked(it)
    } ?: RootFolderGateDecision.Proceed
}
