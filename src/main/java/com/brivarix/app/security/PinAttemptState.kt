package com.brivarix.app.security

/**
 * Brute-force throttle state for passcode attempts. Immutable.
 */
data class PinAttemptState(
    /** Consecutive failed passcode attempts since the last success. */
    val failureCount: Int = 0,
    /** `elapsedRealtime()` ms while the throttle is active, else null. */
    val lockedUntilElapsedMs: Long? = null
)
