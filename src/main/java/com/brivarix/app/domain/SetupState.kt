package com.brivarix.app.domain

/**
 * Only all-files access gates setup; nothing else is checked here.
 */
object SetupState {
    // Setup is complete once "All files access" is granted.
    fun isReady(hasAllFilesAccess: Boolean): Boolean = hasAllFilesAccess
}
