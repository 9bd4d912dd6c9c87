package com.brivarix.app.security

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException

/**
 * Computes passcode verifiers from a PIN and a salt.
 */
interface PinCrypto {
    /** A fresh random salt. */
    fun newSalt(): ByteArray

    /** The verifier for [pin] under [salt]. */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
    )
    /**
     * Must give the same bytes for the same pin and salt, because verifyPin recomputes the
     * verifier and compares it with a stored one.
     */
    fun computeVerifier(pin: String, salt: ByteArray): ByteArray
}

/**
 * Constant-time byte comparison — no early exit, so a timing side channel
 * cannot reveal how many leading bytes matched.
 */
fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)

/** True iff [pin] hashes (with [salt]) to [expectedVerifier]. */
@Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class,
    UnrecoverableKeyException::class,
)
/**
 * Exceptions from computeVerifier propagate rather than becoming false. A verifier of a different
 * length never matches.
 */
fun PinCrypto.verifyPin(pin: String, salt: ByteArray, expectedVerifier: ByteArray): Boolean =
    constantTimeEquals(computeVerifier(pin, salt), expectedVerifier)
