/*
 * Derives PIN verifiers as HMAC-SHA256 over a random 16-byte salt followed by the UTF-8 PIN, keyed
 * by an Android Keystore key under a fixed alias. A caller takes a salt from newSalt, keeps it,
 * and must pass that same salt with the PIN to computeVerifier to reproduce the verifier. The key
 * is created on the first computation and reused after that.
 */
package com.brivarix.app.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

private const val ANDROID_KEYSTORE = "AndroidKeyStore"

private const val KEY_ALIAS = "brivarix_app_lock_hmac_v1"

private const val SALT_LENGTH_BYTES = 16

class AndroidKeystorePinCrypto : PinCrypto {
    private val keyStore =
        KeyStore.getInstance(ANDROID_KEYSTORE).apply {
            // The KeyStore must be loaded before it can be queried; AndroidKeyStore takes no load
            // parameters, hence null.
            load(null)
        }

    override fun newSalt(): ByteArray {
        val bytes = ByteArray(SALT_LENGTH_BYTES)
        SecureRandom().nextBytes(bytes)
        return bytes
    }

    override fun computeVerifier(
        pin: String,
        salt: ByteArray,
    ): ByteArray {
        val mac =
            Mac.getInstance("HmacSHA256").apply {
                init(secretKey())
                update(salt)
            }
        return mac.doFinal(pin.toByteArray(Charsets.UTF_8))
    }

    // Returns the keystore HMAC key, generating it on first use.
    private fun secretKey(): SecretKey {
        // No password is passed, and an entry under the alias that is not a SecretKey counts as
        // missing and leads to generating a new key.
        val existing = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existing != null) {
            return existing
        }

        val keyGenerator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, ANDROID_KEYSTORE)
        val spec =
            KeyGenParameterSpec
                .Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_SIGN,
                ).build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }
}
