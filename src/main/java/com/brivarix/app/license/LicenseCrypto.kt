/*
 * Converts public keys between PEM and DER, derives key ids and verifies ECDSA signatures, and it
 * accepts only keys on the P-256 curve. Every PEM input passes through derFromPem, which returns
 * an empty array on failure. decodePublicKeyOrNull turns that empty array into null, and callers
 * then return false or an empty key id. A key counts as P-256 when its curve parameters match the
 * platform's secp256r1 spec.
 */
package com.brivarix.app.license

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.EllipticCurve
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object LicenseCrypto {
    private const val PEM_PUBLIC_HEADER = "-----BEGIN PUBLIC KEY-----\n"
    private const val PEM_PUBLIC_FOOTER = "-----END PUBLIC KEY-----"

    /**
     * Any line that starts with five hyphens is dropped, so a header or footer with any label is
     * accepted.
     */
    fun derFromPem(pem: String): ByteArray {
        val content =
            pem
                .trim()
                .lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("-----") }
                .joinToString(separator = "")
        // Whitespace left inside a line makes the basic decoder throw, and any such failure yields
        // an empty array.
        return runCatching { Base64.getDecoder().decode(content) }.getOrDefault(ByteArray(0))
    }

    fun pemFromSpkiDer(der: ByteArray): String {
        val base64 = Base64.getEncoder().encodeToString(der)
        // Wraps the encoding at 64 characters per line. A 91-byte P-256 key encodes to 124
        // characters, which gives lines of 64 and 60.
        val lines = base64.chunked(64).joinToString(separator = "\n")
        return "$PEM_PUBLIC_HEADER$lines\n$PEM_PUBLIC_FOOTER\n"
    }

    /**
     * The id hashes the DER bytes, so the same key gives the same id whatever its PEM wrapping. An
     * invalid key gives an empty string.
     */
    fun keyIdFromPem(publicKeyPem: String): String {
        if (!isValidP256PublicKeyPem(publicKeyPem)) return ""

        val der = derFromPem(publicKeyPem)
        if (der.isEmpty()) return ""

        val digest = LicenseCanonical.sha256(der)
        return LicenseCanonical.base64UrlEncode(digest)
    }

    fun keyIdForLog(keyId: String): String = keyId.take(32)

    fun isValidP256PublicKeyPem(publicKeyPem: String): Boolean {
        val key = decodePublicKeyOrNull(publicKeyPem) ?: return false
        return isP256(key)
    }

    fun verify(
        canonicalString: String,
        signatureDer: ByteArray,
        publicKeyPem: String,
    ): Boolean {
        val key = decodePublicKeyOrNull(publicKeyPem) ?: return false
        if (!isP256(key)) return false

        // Exceptions such as a malformed signature encoding are reported as false, the same as a
        // mismatch.
        return try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(canonicalString.toByteArray(Charsets.UTF_8))
                verify(signatureDer)
            }
        } catch (_: Exception) {
            false
        }
    }

    private fun decodePublicKeyOrNull(publicKeyPem: String): PublicKey? {
        val der = derFromPem(publicKeyPem)
        if (der.isEmpty()) return null

        return try {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        } catch (_: Exception) {
            null
        }
    }

    private fun isP256(key: PublicKey): Boolean {
        val ec = key as? ECPublicKey ?: return false
        val keyCurve = ec.params.curve
        val p256 = p256ParameterSpec() ?: return false
        val p256Curve = p256.curve

        // The generator point is not compared.
        return keyCurve.a == p256Curve.a &&
            keyCurve.b == p256Curve.b &&
            fieldPrime(keyCurve) == fieldPrime(p256Curve) &&
            ec.params.order == p256.order &&
            ec.params.cofactor == p256.cofactor
    }

    private fun fieldPrime(curve: EllipticCurve): BigInteger? {
        val fp = curve.field as? ECFieldFp
        return fp?.p
    }

    /**
     * The spec is rebuilt on every call. If the provider lacks secp256r1, the null result makes
     * isP256 reject every key.
     */
    private fun p256ParameterSpec(): ECParameterSpec? =
        try {
            AlgorithmParameters.getInstance("EC").run {
                init(ECGenParameterSpec("secp256r1"))
                getParameterSpec(ECParameterSpec::class.java)
            }
        } catch (_: Exception) {
            null
        }
}
