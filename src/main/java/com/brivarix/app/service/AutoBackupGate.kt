package com.brivarix.app.service

import com.brivarix.app.core.model.SelectionMode
import com.brivarix.app.data.drive.DriveMarkerResult

/**
 * The pure decision for "should this mount auto-start a backup?".
 *
 *  - [DriveMarkerResult.Found] + configured scope → [Decision.StartBackup].
 *  - [DriveMarkerResult.Found] + UNCONFIGURED scope → [Decision.NotifyConfigurePending].
 *    The stick is bound but nothing is selected, so the user is asked to
 *    configure instead.
 *  - [DriveMarkerResult.Absent] → [Decision.DoNothing]. An unbound stick is
 *    silently ignored.
 *  - [DriveMarkerResult.Corrupt] → [Decision.DoNothing]. A corrupt marker is
 *    not treated as permission to auto-backup.
 *
 * Pure — the marker read and the scope live upstream; this only maps their
 * outputs to a decision.
 */
object AutoBackupGate {

    /**
     * A sealed type, so a when over Decision without else must handle all three outcomes.
     */
    sealed interface Decision {
        /** Enqueue backup work. */
        data object StartBackup : Decision

        /** Ask the user to configure the backup. */
        data object NotifyConfigurePending : Decision

        /** No-op. */
        data object DoNothing : Decision
    }

    /**
     * The when needs no else, so a new DriveMarkerResult variant fails to compile until handled
     * here. Scope is only read for Found, and any SelectionMode other than UNCONFIGURED, including
     * new ones, starts a backup.
     */
    fun decide(
        markerResult: DriveMarkerResult,
        scopeMode: SelectionMode,
    ): Decision = when (markerResult) {
        is DriveMarkerResult.Found -> when (scopeMode) {
            // Bound stick, nothing selected yet → ask the user to configure.
            SelectionMode.UNCONFIGURED -> Decision.NotifyConfigurePending
            else -> Decision.StartBackup
        }
        DriveMarkerResult.Corrupt -> Decision.DoNothing // marker is not trusted → ignore
        DriveMarkerResult.Absent -> Decision.DoNothing  // never bound → silently ignore
    }
}
