/*
 * The gate's result is either proceed or blocked with one reason.
 */
package com.brivarix.app.remote

sealed interface RootFolderGateDecision {
    data object Proceed : RootFolderGateDecision
    data class Blocked(val reason: RootFolderBlockReason) : RootFolderGateDecision
}
