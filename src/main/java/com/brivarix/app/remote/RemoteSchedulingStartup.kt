package com.brivarix.app.remote

/**
 * Always keeps the periodic work scheduled; the nightly charging and idle work
 * is scheduled only while the nightly batch is active, otherwise it is cancelled.
 */
internal suspend fun reconcileRemoteScheduling(
    scheduler: RemoteWorkScheduler,
    desired: DesiredRemoteWork,
) {
    // Runs before the nightly check so periodic work stays scheduled whether or not the batch is
    // active.
    scheduler.schedulePeriodic()
    if (!desired.nightlyBatchActive) {
        scheduler.cancelNightlyAll()
        return
    }
    scheduler.scheduleNightlyCharging()
    scheduler.scheduleNightlyIdle()
}

/**
 * On first run (not yet migrated) all known work is cancelled and, when enabled,
 * re-enqueued; the migration marker and schedule version are then persisted through
 * the callbacks. Later runs only update or schedule the periodic work while enabled.
 */
internal suspend fun runRemoteSchedulingStartup(
    scheduler: RemoteWorkScheduler,
    alreadyMigrated: Boolean,
    enabled: Boolean,
    markMigrated: suspend () -> Unit,
    persistedScheduleVersion: Int = 3,
    currentScheduleVersion: Int = 3,
    markScheduleVersion: suspend (Int) -> Unit = {},
) {
    if (shouldMigrateRemoteScheduling(alreadyMigrated)) {
        // Runs even when disabled, so a disabled first run still clears known work.
        scheduler.cancelAllKnownWork()
        if (enabled) {
            scheduler.enqueueImmediate()
            scheduler.schedulePeriodic()
        }
        // Marked only after the scheduler calls return; if one throws, the next startup migrates
        // again.
        markMigrated()
        markScheduleVersion(currentScheduleVersion)
        return
    }
    if (!enabled) return
    if (shouldUpdateRemotePeriodicSpec(persistedScheduleVersion, currentScheduleVersion)) {
        scheduler.updatePeriodic()
        scheduler.updateHeartbeat()
        markScheduleVersion(currentScheduleVersion)
    } else {
        scheduler.schedulePeriodic()
    }
}

/** [runRemoteSchedulingStartup] in the extension form the app's start calls. */
@JvmName("runRemoteSchedulingStartupOn")
internal suspend fun RemoteWorkScheduler.runRemoteSchedulingStartup(
    migrationDone: Boolean,
    enabled: Boolean,
    markMigrationDone: suspend () -> Unit,
    storedVersion: Int,
    currentVersion: Int,
    setVersion: suspend (Int) -> Unit,
) = runRemoteSchedulingStartup(this, migrationDone, enabled, markMigrationDone, storedVersion, currentVersion, setVersion)
