/*
 * Keeps one EC P-256 signing key pair per install in the Android Keystore under a fixed alias.
 * ensurePublicKeyPem creates the pair on first use and returns its public key as PEM, and sign
 * uses the private half with SHA256withECDSA. sign has no way to generate a key, so
 * ensurePublicKeyPem must have run first or sign throws.
 */
package com.brivarix.app.license

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class AndroidLicenseDeviceKeyStore : LicenseDeviceKeyStore {
    override fun ensurePublicKeyPem(): String {
        val keyStore =
            KeyStore.getInstance(ANDROID_KEYSTORE).apply {
                load(null)
            }

        // An existing certificate under the alias is reused, and a new pair is generated only when
        // none is stored.
        val publicKey =
            keyStore.getCertificate(KEY_ALIAS)?.publicKey
                ?: generateKeyPair()

        return LicenseCrypto.pemFromSpkiDer(publicKey.encoded)
    }

    override fun sign(data: ByteArray): ByteArray {
        val keyStore =
            KeyStore.getInstance(ANDROID_KEYSTORE).apply {
                load(null)
            }

        // A missing alias makes getKey return null, and error turns that into an
        // IllegalStateException.
        val privateKey =
            (keyStore.getKey(KEY_ALIAS, null) as? PrivateKey)
                ?: error("license: chave privada do aparelho ausente no Keystore")

        return Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(data)
            sign()
        }
    }

    private fun generateKeyPair(): PublicKey {
        val generator = KeyPairGenerator.getInstance("EC", ANDROID_KEYSTORE)
        // StrongBox is tried first. When the device lacks it, a fresh generator builds the same
        // spec without StrongBox.
        val preferredSpec = baseSpecBuilder().setIsStrongBoxBacked(true).build()

        return try {
            generator.initialize(preferredSpec)
            generator.generateKeyPair().public
        } catch (_: StrongBoxUnavailableException) {
            // No StrongBox on this device: fall back to the regular keystore.
            val fallbackGenerator = KeyPairGenerator.getInstance("EC", ANDROID_KEYSTORE)
            fallbackGenerator.initialize(baseSpecBuilder().build())
            fallbackGenerator.generateKeyPair().public
        }
    }

    /**
     * The SHA-256 digest set here must match the SHA256withECDSA algorithm that sign uses.
     */
    private fun baseSpecBuilder(): KeyGenParameterSpec.Builder {
        return KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests("SHA-256")
            .setUserAuthenticationRequired(false)
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "brivarix.license.device.v1"
    }
}
