/*
 * Checks whether strong biometrics can be used and runs the system biometric prompt.
 * availability() maps the manager's status through mapBiometricStatus; authenticate() routes a
 * match to onSuccess and every error to onFallbackToPin.
 */
package com.brivarix.app.security

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Pure mapping from a [BiometricManager] canAuthenticate status to our
 * enum.
 */
fun mapBiometricStatus(code: Int): BiometricAvailability = when (code) {
    BiometricManager.BIOMETRIC_SUCCESS -> BiometricAvailability.AVAILABLE
    // Every other code, such as missing hardware, becomes UNAVAILABLE.
    BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricAvailability.NONE_ENROLLED
    else -> BiometricAvailability.UNAVAILABLE
}

/**
 * Thin BiometricPrompt wrapper. authenticate() shows the OS prompt; any
 * error, including the negative button, falls back to the PIN.
 */
class BiometricSupport(private val context: Context) {

    /**
     * Queries BIOMETRIC_STRONG, the same class authenticate() allows, so the answer matches what
     * the prompt accepts.
     */
    fun availability(): BiometricAvailability =
        mapBiometricStatus(
            BiometricManager.from(context)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        )

    fun authenticate(
        activity: FragmentActivity,
        title: String,
        pinFallbackLabel: String,
        onSuccess: () -> Unit,
        onFallbackToPin: () -> Unit
    ) {
        // Callbacks run on the main thread.
        val executor = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }
            // onAuthenticationFailed is not overridden, so a rejected attempt keeps the prompt
            // open; only error codes, including the negative button, reach the PIN fallback.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onFallbackToPin()
            }
        }
        val prompt = BiometricPrompt(activity, executor, callback)
        // Without device credentials allowed, the builder requires negative button text, which
        // here doubles as the PIN fallback.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setNegativeButtonText(pinFallbackLabel)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build()
        prompt.authenticate(info)
    }
}
