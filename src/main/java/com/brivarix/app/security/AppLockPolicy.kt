/*
 * Pure lock-policy helpers: a PIN format check, grace-period decisions after the app was
 * backgrounded, and a failure counter that sets a 30-second lock on the fifth wrong PIN.
 * currentPinAttemptState later clears that lock back to zero. Callers hold the PinAttemptState and
 * pass elapsed-time milliseconds, and each function returns a new state instead of changing the
 * one passed in.
 */
package com.brivarix.app.security

const val APP_LOCK_PIN_LENGTH = 4
const val APP_LOCK_BACKOFF_MS = 30_000L
const val APP_LOCK_GRACE_PERIOD_MS = 30_000L
const val APP_LOCK_MAX_ATTEMPTS = 5

fun isValidPin(pin: String): Boolean {
    // Exactly four ASCII digits, so "12a4" and "12345" both fail.
    return pin.length == APP_LOCK_PIN_LENGTH && pin.all { it in '0'..'9' }
}

fun requiresUnlockOnForeground(
    enabled: Boolean,
    lastBackgroundedAtElapsedMs: Long?,
    nowElapsedMs: Long,
    graceMs: Long = APP_LOCK_GRACE_PERIOD_MS
): Boolean {
    if (!enabled) return false
    // A missing background time means unlock is required here, while requiresUnlockOnResume
    // returns false for the same input.
    if (lastBackgroundedAtElapsedMs == null) return true
    // The boundary is inclusive: backgrounded at 1000 and now 31000 with the default grace gives
    // 30000 >= 30000, so unlock is required.
    return nowElapsedMs - lastBackgroundedAtElapsedMs >= graceMs
}

fun recordPinFailure(
    state: PinAttemptState,
    nowElapsedMs: Long
): PinAttemptState {
    val nextCount = state.failureCount + 1
    // From a count of 4, the fifth failure locks until now + 30000, and any further recorded
    // failure sets the deadline again from the new now.
    if (nextCount >= APP_LOCK_MAX_ATTEMPTS) {
        return PinAttemptState(
            failureCount = nextCount,
            lockedUntilElapsedMs = nowElapsedMs + APP_LOCK_BACKOFF_MS
        )
    }
    return PinAttemptState(
        failureCount = nextCount,
        lockedUntilElapsedMs = null
    )
}

fun recordPinSuccess(): PinAttemptState {
    return PinAttemptState(
        failureCount = 0,
        lockedUntilElapsedMs = null
    )
}

fun currentPinAttemptState(
    state: PinAttemptState,
    nowElapsedMs: Long
): PinAttemptState {
    val lockUntil = state.lockedUntilElapsedMs
    // Once the deadline passes, the count resets to zero, so the next round again allows five
    // tries.
    if (lockUntil != null && nowElapsedMs >= lockUntil) {
        return PinAttemptState(
            failureCount = 0,
            lockedUntilElapsedMs = null
        )
    }
    return state
}

fun isPinAttemptBlocked(
    state: PinAttemptState,
    nowElapsedMs: Long
): Boolean {
    val lockUntil = state.lockedUntilElapsedMs
    return lockUntil != null && nowElapsedMs < lockUntil
}

fun remainingBlockMs(
    state: PinAttemptState,
    nowElapsedMs: Long
): Long {
    val lockUntil = state.lockedUntilElapsedMs
    // Clamped so that a passed deadline reports 0 instead of a negative wait.
    return if (lockUntil == null) 0L else (lockUntil - nowElapsedMs).coerceAtLeast(0L)
}

fun requiresUnlockOnResume(
    lastBackgroundedAtElapsedMs: Long?,
    nowElapsedMs: Long,
    graceMs: Long = APP_LOCK_GRACE_PERIOD_MS
): Boolean {
    if (lastBackgroundedAtElapsedMs == null) return false
    return nowElapsedMs - lastBackgroundedAtElapsedMs >= graceMs
}

fun resolveInitialPhase(enabled: Boolean): AppLockPhase {
    return if (enabled) AppLockPhase.LOCKED else AppLockPhase.UNLOCKED
}
