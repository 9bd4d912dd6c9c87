package com.brivarix.app.domain

/**
 * Does an index-recorded destination ([dst], a rel path like `photos/2024/07_Jul/IMG.JPG`) still
 * exist on the drive? The planner only treats a source as already backed up while its recorded
 * destination still exists, so a drive copy that was deleted gets backed up again.
 */
fun interface DestinationExists {
    /**
     * The planner calls this only for entries whose size already matches.
     */
    fun exists(dst: String): Boolean
}
