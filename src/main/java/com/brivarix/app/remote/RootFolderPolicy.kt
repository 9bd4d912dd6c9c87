/*
 * Gates a run on a fresh ping, which must exist, advertise the capability and name the expected
 * root folder.
 */
package com.brivarix.app.remote

object RootFolderPolicy {
    const val CAPABILITY = "rootFolder"
    const val ROOT_FOLDER = "Chupa Cabra"

    /**
     * The capability is checked first, so a ping missing it reports CAPABILITY_ABSENT even if the
     * folder also differs; null means no block.
     */
    fun verify(capabilities: Set<String>, rootFolder: String?): RootFolderBlockReason? = when {
        CAPABILITY !in capabilities -> RootFolderBlockReason.CAPABILITY_ABSENT
        rootFolder != ROOT_FOLDER -> RootFolderBlockReason.ROOT_FOLDER_MISMATCH
        else -> null
    }
}

fun resolveRootFolderGate(freshPing: PingResult?): RootFolderGateDecision = when (freshPing) {
    null -> RootFolderGateDecision.Blocked(RootFolderBlockReason.NO_FRESH_PING)
    else -> RootFolderPolicy.verify(freshPing.capabilities, freshPing.rootFolder)?.let {
        RootFolderGateDecision.Blocked(it)
    } ?: RootFolderGateDecision.Proceed
}
