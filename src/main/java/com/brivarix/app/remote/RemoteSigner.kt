/*
 * Signs requests with HMAC-SHA256 over a canonical string built from method, path, timestamp,
 * nonce and a body digest, and hex-encodes the result. sign derives the body digest through
 * sha256Hex, passes it to canonicalString, then MACs the UTF-8 bytes with the shared secret.
 * signaturesMatch compares two signature strings, and newNonce supplies the random nonce that goes
 * into the canonical string.
 */
package com.brivarix.app.remote

import com.brivarix.app.core.hash.Sha256
import java.io.ByteArrayInputStream
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Pure, Android-free signing logic. */
object RemoteSigner {

    /**
     * The signer and the verifier must build byte-identical strings, so field order and the
     * newline separators are fixed; for example GET, /a, 100, n, h yields "GET\n/a\n100\nn\nh".
     */
    fun canonicalString(
        method: String,
        path: String,
        timestampEpochSeconds: Long,
        nonce: String,
        bodySha256Hex: String,
    ): String =
        "$method\n$path\n$timestampEpochSeconds\n$nonce\n$bodySha256Hex"

    fun sha256Hex(body: ByteArray): String = Sha256.of(ByteArrayInputStream(body))

    fun sign(
        secret: ByteArray,
        method: String,
        path: String,
        timestampEpochSeconds: Long,
        nonce: String,
        body: ByteArray,
    ): String {
        val canonical = canonicalString(
            method = method,
            path = path,
            timestampEpochSeconds = timestampEpochSeconds,
            nonce = nonce,
            bodySha256Hex = sha256Hex(body),
        )
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        // Formatting a Byte with %02x treats negative bytes as unsigned, so -1 becomes "ff", and
        // the 32-byte MAC becomes 64 lowercase hex characters.
        return mac.doFinal(canonical.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /** Constant-time string comparison — used for signature verification. */
    fun signaturesMatch(a: String, b: String): Boolean {
        // Only a length difference returns early.
        if (a.length != b.length) return false
        var diff = 0
        for (i in a.indices) {
            // OR-ing the XOR of each character pair keeps any mismatch, so the loop always runs to
            // the end whatever position differs.
            diff = diff or (a[i].code xor b[i].code)
        }
        return diff == 0
    }

    /** Fresh random 16-byte nonce, hex-encoded. */
    fun newNonce(random: SecureRandom = SecureRandom()): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        // 16 bytes give 32 hex characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
