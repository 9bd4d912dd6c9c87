/*
 * Handles the current-PIN step on the lock settings screen and picks one of two behaviors from the
 * mode.
 */
package com.brivarix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.brivarix.app.security.AppLockController

private suspend fun appLockSettingsDisable(
    controller: AppLockController,
    disabledConfirmationText: String,
    onProtectionDisabled: () -> Unit,
    incorrectPinText: String,
    securityUnavailableText: String,
    modeState: MutableState<SettingsMode>,
    currentPinState: MutableState<String>,
    infoMessageState: MutableState<String>,
    errorMessageState: MutableState<String>
) {
    // Outside DISABLE mode the PIN is only verified: a correct one advances to CHANGE_PIN_NEW, and
    // blocked, incorrect or unconfigured outcomes all show the incorrect-PIN text.
    if (modeState.value != SettingsMode.DISABLE) {
        when (controller.verify(currentPinState.value)) {
            AppLockController.VerifyResult.Correct -> {
                modeState.value = SettingsMode.CHANGE_PIN_NEW
            }

            AppLockController.VerifyResult.SecurityUnavailable -> {
                errorMessageState.value = securityUnavailableText
            }

            else -> {
                errorMessageState.value = incorrectPinText
            }
        }
        return
    }

    // In DISABLE mode, a false result from deactivate keeps the mode unchanged, and
    // onProtectionDisabled runs only after the state is updated.
    if (controller.deactivate(currentPinState.value)) {
        infoMessageState.value = disabledConfirmationText
        modeState.value = SettingsMode.IDLE
        onProtectionDisabled()
    } else {
        errorMessageState.value = incorrectPinText
    }
}
