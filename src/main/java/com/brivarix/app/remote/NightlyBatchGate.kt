package com.brivarix.app.remote

/**
 * Outcome of resolveNightlyBatchGate. Only ClaimAndProceed and ProceedContinuation let the run go
 * ahead; every Skip variant stops it.
 */
sealed interface NightlyBatchGate {
    /** A fresh scheduled run (not a WorkManager retry) is clear to proceed. */
    data class ClaimAndProceed(val withinPreferredWindow: Boolean) : NightlyBatchGate

    /** A WorkManager retry of an already-claimed run; proceeds without consulting the schedule again. */
    data object ProceedContinuation : NightlyBatchGate

    data object SkipOutsideWindow : NightlyBatchGate
    data object SkipNoWifi : NightlyBatchGate
    data object SkipNightlyDisabled : NightlyBatchGate
    data object SkipAlreadyRanToday : NightlyBatchGate
}
