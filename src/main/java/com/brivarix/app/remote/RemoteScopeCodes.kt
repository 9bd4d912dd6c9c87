package com.brivarix.app.remote

/**
 * Codes describing which remote folders are in scope.
 */
object RemoteScopeCodes {
    const val UNCONFIGURED = "unconfigured"
    const val ALL_FOLDERS = "all_folders"
    const val SELECTED_FOLDERS = "selected_folders"

    /**
     * A new code must also be added here to count as known.
     */
    val ALL = setOf(UNCONFIGURED, ALL_FOLDERS, SELECTED_FOLDERS)
}
