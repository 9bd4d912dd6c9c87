/*
 * Sets, changes, removes and checks an app-lock PIN, storing a salted verifier through the
 * settings repository and slowing down repeated wrong guesses. activate checks the PIN and its
 * confirmation, then persistPin creates a new salt and verifier and saves them Base64-encoded.
 * changePin and deactivate both require verify to return Correct first. verify updates the
 * in-memory attempt state from the injected elapsed clock, reads one settings snapshot, decodes
 * the stored pair and records the outcome. The attempt counter lives only in this instance and
 * starts fresh whenever the controller is constructed.
 */
package com.brivarix.app.security

import android.os.SystemClock
import java.util.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Orchestrates [PinCrypto], [AppLockSettingsRepository], and
 * a [PinAttemptState] backoff counter.
 */
class AppLockController(
    private val store: AppLockSettingsRepository,
    private val crypto: PinCrypto,
    private val nowElapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
) {

    val settings: Flow<AppLockSettings> = store.settings

    // Backoff state for failed checks; verify replaces the whole value at each step instead of
    // mutating it.
    @Volatile private var attemptState: PinAttemptState = PinAttemptState()

    // Validity is checked before the match, so an invalid PIN with a different confirmation
    // reports PinInvalid; any exception while salting, hashing or storing becomes
    // SecurityUnavailable.
    suspend fun activate(pin: String, confirmPin: String): ActivationResult {
        if (!isValidPin(pin)) return ActivationResult.PinInvalid
        if (pin != confirmPin) return ActivationResult.PinMismatch
        try {
            persistPin(pin)
        } catch (_: Exception) {
            return ActivationResult.SecurityUnavailable
        }
        return ActivationResult.Success
    }

    /**
     * Requires the current PIN as proof, not a prior unlocked session. Returns
     * [ActivationResult.PinInvalid] if the current PIN is wrong.
     */
    suspend fun changePin(currentPin: String, newPin: String, confirmNewPin: String): ActivationResult {
        // A Blocked, NotConfigured or SecurityUnavailable verify also maps to PinInvalid, so
        // callers cannot tell a lockout from a wrong PIN here.
        if (verify(currentPin) != VerifyResult.Correct) return ActivationResult.PinInvalid
        return activate(newPin, confirmNewPin)
    }

    suspend fun deactivate(currentPin: String): Boolean {
        if (verify(currentPin) != VerifyResult.Correct) return false
        // A store failure returns false, the same as a wrong PIN.
        return runCatching { store.deactivate() }.isSuccess
    }

    /** [activate] as the enable and change-PIN screens call it. */
    suspend fun confirmAndEnable(pin: String, confirmPin: String): ConfirmOutcome =
        when (activate(pin, confirmPin)) {
            ActivationResult.Success -> ConfirmOutcome.Success
            ActivationResult.PinMismatch -> ConfirmOutcome.PinMismatch
            ActivationResult.PinInvalid -> ConfirmOutcome.PinInvalid
            ActivationResult.SecurityUnavailable -> ConfirmOutcome.SecurityUnavailable
        }

    /** [deactivate] as the disable screen calls it. */
    suspend fun disable(currentPin: String): Boolean = deactivate(currentPin)

    suspend fun verify(pin: String): VerifyResult {
        val now = nowElapsedMs()
        // The state is updated for the current time before the block check, and a blocked call
        // returns early without reading the store or testing the PIN.
        attemptState = currentPinAttemptState(attemptState, now)
        if (isPinAttemptBlocked(attemptState, now)) {
            return VerifyResult.Blocked(remainingBlockMs(attemptState, now))
        }
        // `enabled` and the salt/verifier pair come from a single snapshot of the store.
        val snapshot = try {
            store.settings.first()
        } catch (_: Exception) {
            return VerifyResult.SecurityUnavailable
        }
        if (!snapshot.enabled) return VerifyResult.NotConfigured
        // decodeBase64 yields null on malformed text, so corrupt stored values end in
        // SecurityUnavailable instead of throwing.
        val salt = snapshot.saltBase64?.let { decodeBase64(it) }
        val verifier = snapshot.verifierBase64?.let { decodeBase64(it) }
        if (salt == null || verifier == null) return VerifyResult.SecurityUnavailable
        val matches = try {
            crypto.verifyPin(pin, salt, verifier)
        } catch (_: Exception) {
            return VerifyResult.SecurityUnavailable
        }
        return if (matches) {
            attemptState = recordPinSuccess()
            VerifyResult.Correct
        } else {
            // The failure uses the timestamp taken on entry, so the block check below already
            // counts this attempt.
            attemptState = recordPinFailure(attemptState, now)
            if (isPinAttemptBlocked(attemptState, now)) {
                VerifyResult.Blocked(
                    remainingBlockMs(attemptState, now),
                )
            } else {
                VerifyResult.Incorrect
            }
        }
    }

    private suspend fun persistPin(pin: String) {
        // Every activation gets its own salt, and saltVersion records which scheme produced the
        // stored pair.
        val salt = crypto.newSalt()
        val verifier = crypto.computeVerifier(pin, salt)
        store.activate(
            saltBase64 = encodeBase64(salt),
            verifierBase64 = encodeBase64(verifier),
            saltVersion = CURRENT_SALT_VERSION,
        )
    }

    sealed interface ActivationResult {
        data object Success : ActivationResult
        data object PinInvalid : ActivationResult
        data object PinMismatch : ActivationResult
        data object SecurityUnavailable : ActivationResult
    }

    sealed interface ConfirmOutcome {
        data object Success : ConfirmOutcome
        data object PinMismatch : ConfirmOutcome
        data object PinInvalid : ConfirmOutcome
        data object SecurityUnavailable : ConfirmOutcome
        data class Failed(val message: String) : ConfirmOutcome
    }

    sealed interface VerifyResult {
        data object Correct : VerifyResult
        data object Incorrect : VerifyResult
        data class Blocked(val remainingMs: Long) : VerifyResult
        data object SecurityUnavailable : VerifyResult
        data object NotConfigured : VerifyResult
    }
}

internal const val CURRENT_SALT_VERSION = 1

internal fun encodeBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

/**
 * Malformed Base64 gives null instead of the decoder's IllegalArgumentException.
 */
internal fun decodeBase64(text: String): ByteArray? =
    runCatching { Base64.getDecoder().decode(text) }.getOrNull()
