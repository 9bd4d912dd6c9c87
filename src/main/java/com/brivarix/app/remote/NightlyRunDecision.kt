/*
 * Outcome of the last-run date check, carrying the preferred-window flag.
 */
package com.brivarix.app.remote

sealed interface NightlyRunDecision {
    data class Run(
        val withinPreferredWindow: Boolean,
    ) : NightlyRunDecision

    data object AlreadyRanToday : NightlyRunDecision
}
