/*
 * Tests the PIN lock in two parts. AppLockController is tested against the settings store and the
 * keystore PIN crypto, with the mutable now as its injected clock, so lockout expiry is driven by
 * assignment instead of waiting. AppLockRuntime is tested for how long the app may stay in the
 * background before it locks again.
 */
package com.brivarix.app.security

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @Test
    fun enableVerifyBlockChangeAndDisableThePin() = runBlocking {
        var now = 0L
        val store = AppLockSettingsStore(RuntimeEnvironment.getApplication())
        val controller = AppLockController(store, AndroidKeystorePinCrypto()) { now }

        // A letter makes the PIN invalid even when both entries match.
        assertEquals(AppLockController.ConfirmOutcome.PinInvalid, controller.confirmAndEnable("12a4", "12a4"))
        assertEquals(AppLockController.ConfirmOutcome.PinMismatch, controller.confirmAndEnable("1234", "4321"))
        assertEquals(AppLockController.ConfirmOutcome.Success, controller.confirmAndEnable("1234", "1234"))
        assertTrue(store.settings.first().enabled)
        assertEquals(AppLockController.VerifyResult.Correct, controller.verify("1234"))

        repeat(4) { assertEquals(AppLockController.VerifyResult.Incorrect, controller.verify("0000")) }
        // The fifth wrong entry in a row blocks for 30000 ms. At now 29000 even the correct PIN
        // reports 1000 ms left, and at 30000 it is accepted.
        assertEquals(AppLockController.VerifyResult.Blocked(30_000), controller.verify("0000"))
        now = 29_000
        assertEquals(AppLockController.VerifyResult.Blocked(1_000), controller.verify("1234"))
        now = 30_000
        assertEquals(AppLockController.VerifyResult.Correct, controller.verify("1234"))

        // After the change only the new PIN disables the lock, and a disabled lock answers
        // NotConfigured.
        assertEquals(AppLockController.ActivationResult.Success, controller.changePin("1234", "5678", "5678"))
        assertFalse(controller.disable("1234"))
        assertTrue(controller.disable("5678"))
        assertFalse(store.settings.first().enabled)
        assertEquals(AppLockController.VerifyResult.NotConfigured, controller.verify("5678"))
    }

    @Test
    fun theRuntimeLocksOnReturnOnlyAfterThirtySecondsAway() {
        val runtime = AppLockRuntime()
        // Foregrounding with the lock enabled starts in LOCKED.
        runtime.onAppForegrounded(enabled = true, nowElapsedMs = 0)
        assertEquals(AppLockPhase.LOCKED, runtime.uiState.value)
        runtime.markUnlocked()
        runtime.onAppBackgrounded(1_000)
        // Away 29999 ms (1000 to 30999) stays unlocked, while away 30000 ms (40000 to 70000) locks
        // again, so the lock takes effect at exactly 30 seconds.
        runtime.onAppForegrounded(enabled = true, nowElapsedMs = 30_999)
        assertEquals(AppLockPhase.UNLOCKED, runtime.uiState.value)
        runtime.onAppBackgrounded(40_000)
        runtime.onAppForegrounded(enabled = true, nowElapsedMs = 70_000)
        assertEquals(AppLockPhase.LOCKED, runtime.uiState.value)
        // Once protection is disabled, foregrounding with enabled false leaves the state UNLOCKED
        // even after a long absence.
        runtime.markProtectionDisabled()
        runtime.onAppForegrounded(enabled = false, nowElapsedMs = 200_000)
        assertEquals(AppLockPhase.UNLOCKED, runtime.uiState.value)
    }
}
