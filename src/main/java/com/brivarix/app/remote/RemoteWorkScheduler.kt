/*
 * Declares eight parameterless suspend operations with no results, so every call must come from a
 * coroutine.
 */
package com.brivarix.app.remote

interface RemoteWorkScheduler {
    suspend fun schedulePeriodic()
    suspend fun scheduleNightlyCharging()
    suspend fun scheduleNightlyIdle()
    suspend fun updateHeartbeat()
    suspend fun updatePeriodic()
    suspend fun enqueueImmediate()
    suspend fun cancelAllKnownWork()
    suspend fun cancelNightlyAll()
}
