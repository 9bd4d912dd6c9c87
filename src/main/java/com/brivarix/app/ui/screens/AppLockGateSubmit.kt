/*
 * Checks the PIN typed on the lock gate and turns the outcome into Compose state: a correct PIN
 * hands control to onUnlocked, and every other result writes a localized error into
 * errorMessageState.
 */
package com.brivarix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brivarix.app.R
import com.brivarix.app.security.AppLockController

/**
 * Private forwarder with the same parameters that adds no behavior, so code outside this file
 * calls appLockGateSubmitPin directly.
 */
private suspend fun appLockGateSubmit(
    controller: AppLockController,
    onUnlocked: () -> Unit,
    context: Context,
    pinState: MutableState<String>,
    errorMessageState: MutableState<String>
) {
    appLockGateSubmitPin(controller, onUnlocked, context, pinState, errorMessageState)
}

/**
 * Verifies the PIN typed on the lock gate: unlocks when it is correct, otherwise shows why and
 * clears the digits (kept only when the lock is not configured).
 */
suspend fun appLockGateSubmitPin(
    controller: AppLockController,
    onUnlocked: () -> Unit,
    context: Context,
    pinState: MutableState<String>,
    errorMessageState: MutableState<String>,
) {
    when (val outcome = controller.verify(pinState.value)) {
        AppLockController.VerifyResult.Correct -> onUnlocked()
        AppLockController.VerifyResult.Incorrect -> {
            errorMessageState.value = context.getString(R.string.applock_current_pin_incorrect)
            pinState.value = ""
        }
        is AppLockController.VerifyResult.Blocked -> {
            // Remaining block time is rounded up to whole seconds, so 1500 ms becomes (1500 + 999)
            // / 1000 = 2, and 1 ms still shows 1 rather than 0.
            errorMessageState.value = context.getString(R.string.applock_attempt_blocked, ((outcome.remainingMs + 999) / 1000).toInt())
            pinState.value = ""
        }
        AppLockController.VerifyResult.NotConfigured ->
            errorMessageState.value = context.getString(R.string.applock_not_configured)
        AppLockController.VerifyResult.SecurityUnavailable -> {
            errorMessageState.value = context.getString(R.string.applock_security_unavailable)
            pinState.value = ""
        }
    }
}
