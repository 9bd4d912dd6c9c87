package com.brivarix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brivarix.app.security.AppLockController

private suspend fun appLockGateSubmit(
    controller: AppLockController,
    onUnlocked: () -> Unit,
    context: Context,
    pinState: MutableState<String>,
    errorMessageState: MutableState<String>
) {
    // Forwards every argument unchanged; the PIN check happens in appLockGateSubmitPin.
    appLockGateSubmitPin(controller, onUnlocked, context, pinState, errorMessageState)
}
