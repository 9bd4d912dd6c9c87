/*
 * Submits a new PIN and its confirmation to the controller and maps the activation result onto the
 * settings screen's mode and message state.
 */
package com.brivarix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brivarix.app.security.AppLockController

private suspend fun appLockSettingsActivate(
    controller: AppLockController,
    enabledConfirmationText: String,
    pinChangedText: String,
    mismatchText: String,
    invalidText: String,
    securityUnavailableText: String,
    pinState: MutableState<String>,
    confirmPinState: MutableState<String>,
    modeState: MutableState<SettingsMode>,
    infoMessageState: MutableState<String>,
    errorMessageState: MutableState<String>
) {
    when (controller.activate(pinState.value, confirmPinState.value)) {
        AppLockController.ActivationResult.Success -> {
            // Mode is read here, before it is reset to IDLE below, so one success path can tell
            // first-time enabling from a PIN change.
            infoMessageState.value =
                if (modeState.value == SettingsMode.ENABLE_CREATE) {
                    enabledConfirmationText
                } else {
                    pinChangedText
                }
            // Only success leaves the entry form, so after a mismatch, an invalid PIN or an
            // unavailable security layer the mode and typed digits stay as they were for a retry.
            modeState.value = SettingsMode.IDLE
        }

        AppLockController.ActivationResult.PinMismatch -> {
            errorMessageState.value = mismatchText
        }

        AppLockController.ActivationResult.PinInvalid -> {
            errorMessageState.value = invalidText
        }

        AppLockController.ActivationResult.SecurityUnavailable -> {
            errorMessageState.value = securityUnavailableText
        }
    }
}
