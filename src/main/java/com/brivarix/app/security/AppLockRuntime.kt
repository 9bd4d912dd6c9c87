/*
 * Holds the lock phase as a StateFlow that starts at LOADING. The first foreground call sets
 * LOCKED or UNLOCKED from the enabled flag. Later calls relock only when lock is enabled and the
 * stored background time is at least the grace period old.
 */
package com.brivarix.app.security

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppLockRuntime {
    private val mutableUiState = MutableStateFlow(AppLockPhase.LOADING)
    val uiState: StateFlow<AppLockPhase> = mutableUiState.asStateFlow()

    // -1 means the app has not been backgrounded yet.
    private val lastBackgroundedAtElapsedMsRef = AtomicLong(-1L)
    private val resolvedOnceRef = AtomicBoolean(false)

    fun onAppBackgrounded(nowElapsedMs: Long) {
        lastBackgroundedAtElapsedMsRef.set(nowElapsedMs)
    }

    fun onAppForegrounded(enabled: Boolean, nowElapsedMs: Long) {
        // compareAndSet lets the initial resolve run once, even when callers on several threads
        // race.
        val firstResolve = resolvedOnceRef.compareAndSet(false, true)
        if (firstResolve) {
            mutableUiState.value = resolveInitialPhase(enabled)
            return
        }
        if (!enabled) return

        // The -1 sentinel becomes null, which requiresUnlockOnResume treats as no relock.
        val lastBackgroundedAt = lastBackgroundedAtElapsedMsRef.get().takeIf { it >= 0L }
        if (requiresUnlockOnResume(lastBackgroundedAt, nowElapsedMs)) {
            mutableUiState.value = AppLockPhase.LOCKED
        }
    }

    fun markUnlocked() {
        mutableUiState.value = AppLockPhase.UNLOCKED
    }

    fun markProtectionDisabled() {
        mutableUiState.value = AppLockPhase.UNLOCKED
    }
}
