/*
 * Signs license-server requests with the device key. newNonce makes a random base64url nonce. sign
 * has LicenseCanonical build one canonical string, signs its UTF-8 bytes through the device key
 * store and returns both signature forms. The caller chooses the timestamp and nonce, and they
 * come back unchanged in SignedRequest.
 */
package com.brivarix.app.license

import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.SignatureException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

object LicenseSigner {
    fun newNonce(random: SecureRandom = SecureRandom()): String {
        // Fills NONCE_RAW_BYTES bytes from the supplied random source, which can be injected.
        val nonce = ByteArray(NONCE_RAW_BYTES).also(random::nextBytes)
        return LicenseCanonical.base64UrlEncode(nonce)
    }

    @Throws(
        IOException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    fun sign(
        deviceKeyStore: LicenseDeviceKeyStore,
        method: String,
        path: String,
        installUuid: String,
        timestampEpochSeconds: Long,
        nonce: String,
        queryParams: Map<String, String> = emptyMap(),
        rawBody: ByteArray = ByteArray(0),
    ): SignedRequest {
        // build takes its arguments by position, so swapping two String arguments such as nonce
        // and installUuid would still compile but change the signed text.
        val canonicalString = LicenseCanonical.build(
            method,
            path,
            queryParams,
            timestampEpochSeconds,
            nonce,
            installUuid,
            rawBody,
        )
        // Key store and signature failures are not caught here; they reach the caller as the
        // exceptions listed in @Throws.
        val signatureDer = deviceKeyStore.sign(canonicalString.toByteArray(Charsets.UTF_8))
        return SignedRequest(
            canonicalString = canonicalString,
            signatureDer = signatureDer,
            signatureB64Url = LicenseCanonical.base64UrlEncode(signatureDer),
            timestampEpochSeconds = timestampEpochSeconds,
            nonce = nonce,
        )
    }

    /**
     * Holds the raw DER signature, its base64url text, and the timestamp and nonce that went into
     * the canonical string; equals compares signatureDer by reference.
     */
    data class SignedRequest(
        val canonicalString: String,
        val signatureDer: ByteArray,
        val signatureB64Url: String,
        val timestampEpochSeconds: Long,
        val nonce: String,
    )
    const val NONCE_RAW_BYTES = 16
}
