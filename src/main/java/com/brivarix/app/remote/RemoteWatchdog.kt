package com.brivarix.app.remote

import android.content.Context

/** Gap mínimo entre recuperações. */
const val MIN_RECOVERY_INTERVAL_SECONDS = 3 * 60 * 60L

/** Silêncio a partir do qual a varredura noturna é considerada parada. */
const val WATCHDOG_STALL_SECONDS = 45 * 60L

fun shouldRunWatchdogRecovery(snapshot: WatchdogSnapshot): Boolean {
    // With nothing pending or no nightly window open, recovery never runs.
    if (snapshot.pendingCount <= 0) return false
    val windowStart = snapshot.nightlyWindowStartEpochSeconds ?: return false
    val lastRecovery = snapshot.lastRecoveryAtEpochSeconds
    // Recoveries are at least 10800 s (3 h) apart.
    if (lastRecovery != null && snapshot.nowEpochSeconds - lastRecovery < MIN_RECOVERY_INTERVAL_SECONDS) {
        return false
    }
    // The quiet period starts at the latest known activity. For example, a window starting at 1000
    // with nothing stored, checked at 3700, gives 2700 s, which triggers recovery.
    val quietSince =
        listOfNotNull(snapshot.lastStoredAtEpochSeconds, snapshot.lastRecoveryAtEpochSeconds, windowStart).max()
    return snapshot.nowEpochSeconds - quietSince >= WATCHDOG_STALL_SECONDS
}

/**
 * Tenta a reanimação ANTES de anotar a recuperação. A anotação é feita mesmo quando a recuperação
 * lança, e a falha segue adiante.
 */
suspend fun runWatchdogRecovery(
    context: Context,
    settingsStore: RemoteSettingsStore,
    nowEpochSeconds: Long,
) {
    try {
        recoverRemoteWorkers(context, "watchdog")
    } finally {
        settingsStore.recordWatchdogRecovery(nowEpochSeconds)
    }
}
