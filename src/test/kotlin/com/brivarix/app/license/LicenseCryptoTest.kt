/*
 * Checks license request signing and offline license verification using freshly generated P-256
 * key pairs. A device key pair backs a LicenseDeviceKeyStore that LicenseSigner uses to sign
 * canonical requests. A separate server key pair signs BACKU1 envelopes, which LicenseEnvelope
 * checks against a map of trusted keys, the device's key id and a given time. The last test covers
 * the normalisation done by LicenseCodes and LicenseConfig.
 */
package com.brivarix.app.license

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec

class LicenseCryptoTest {
    /**
     * Generates a new secp256r1 key pair on each call, so the device key and the server key always
     * differ.
     */
    private fun p256() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    private val device = p256()
    /**
     * Holds the device key in memory: the public key is exported as PEM from its SPKI encoding,
     * and sign returns a DER ECDSA signature over SHA-256.
     */
    private val deviceKeys = object : LicenseDeviceKeyStore {
        override fun ensurePublicKeyPem() = LicenseCrypto.pemFromSpkiDer(device.public.encoded)
        override fun sign(data: ByteArray): ByteArray =
            Signature.getInstance("SHA256withECDSA").run { initSign(device.private); update(data); sign() }
    }

    @Test
    fun signedRequestsVerifyAgainstTheDevicesPublicKeyPem() {
        val pem = deviceKeys.ensurePublicKeyPem()
        assertTrue(pem.startsWith("-----BEGIN PUBLIC KEY-----\n"))
        assertTrue(LicenseCrypto.isValidP256PublicKeyPem(pem))
        val signed = LicenseSigner.sign(deviceKeys, "get", "/wp-json/backu/v1/status", "uuid-1", 1_700_000_000, "bm9uY2U", mapOf("b" to "2 3", "a" to "1"))
        // Lines of the canonical string, in order: the upper-cased method, the path, the query
        // sorted by key with spaces as +, the timestamp, the nonce, the uuid argument, and a final
        // base64url segment.
        assertEquals(
            "GET\n/wp-json/backu/v1/status\na=1&b=2+3\n1700000000\nbm9uY2U\nuuid-1\n47DEQpj8HBSa-_TImW-5JCeuQeRkm5NMpJWZG3hSuFU",
            signed.canonicalString,
        )
        // The signature is available both base64url-encoded and as raw DER; either form verifies,
        // and any change to the canonical string fails.
        assertTrue(LicenseCrypto.verify(signed.canonicalString, LicenseCanonical.base64UrlDecode(signed.signatureB64Url), pem))
        assertTrue(!LicenseCrypto.verify(signed.canonicalString + "x", signed.signatureDer, pem))
        // 43 characters matches the unpadded base64url encoding of 32 bytes.
        assertEquals(43, LicenseCrypto.keyIdFromPem(pem).length)
    }

    private val server = p256()
    private val serverKey = LicenseCrypto.pemFromSpkiDer(server.public.encoded)
    /**
     * The envelope's bind field must equal this key id, which is derived from the device's public
     * key PEM.
     */
    private val bind = LicenseCrypto.keyIdFromPem(deviceKeys.ensurePublicKeyPem())

    /**
     * Builds BACKU1.<payload>.<signature>, where the signature covers the prefix and the payload
     * segment, so altering either breaks verification.
     */
    private fun envelope(payload: String, signer: java.security.PrivateKey = server.private): String {
        val segment = LicenseCanonical.base64UrlEncode(payload.toByteArray())
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(signer); update("BACKU1.$segment".toByteArray()); sign() }
        return "BACKU1.$segment.${LicenseCanonical.base64UrlEncode(signature)}"
    }

    /**
     * Valid from nbf 100 to exp 200; checks at 150 pass and a check at 200 is refused, so exp
     * itself is already expired.
     */
    private fun payload(bindTo: String = bind, kid: String = "k1") =
        """{"v":1,"kid":"$kid","bind":"$bindTo","nbf":100,"exp":200,"plan":"mensal","feat":["usb","remote"]}"""

    @Test
    fun envelopesAreAcceptedOnlyWhenSignedByATrustedKeyBoundToThisDeviceAndCurrent() {
        val trusted = mapOf("k1" to serverKey)
        val accepted = LicenseEnvelope.decodeAndVerify(envelope(payload()), trusted, bind, 150)
        assertNotNull(accepted)
        assertEquals(listOf("usb", "remote"), accepted!!.features)
        // With this payload, the grace deadline equals exp.
        assertEquals(200L, accepted.graceUntilEpochSeconds)

        // Each null case breaks one condition: an untrusted signer, a kid missing from the trusted
        // map, a bind to another device, a check time equal to exp, and an extra dot segment.
        assertNull(LicenseEnvelope.decodeAndVerify(envelope(payload(), signer = p256().private), trusted, bind, 150))
        assertNull(LicenseEnvelope.decodeAndVerify(envelope(payload(kid = "k2")), trusted, bind, 150))
        assertNull(LicenseEnvelope.decodeAndVerify(envelope(payload(bindTo = "other")), trusted, bind, 150))
        assertNull(LicenseEnvelope.decodeAndVerify(envelope(payload()), trusted, bind, 200))
        assertNull(LicenseEnvelope.decodeAndVerify(envelope(payload()) + ".x", trusted, bind, 150))
    }

    @Test
    fun codesAndUrlsAreNormalised() {
        // Spaces and hyphens are dropped and the letter o becomes the digit zero.
        assertEquals("0123456789", LicenseCodes.normalize(" o12-345 6789 "))
        assertTrue(LicenseCodes.isWellFormed(LicenseCodes.normalize("ABCD-EFGH-JK")))
        assertEquals("https://x.test/wp-json/backu/v1/status", LicenseConfig("https://x.test/", null).statusUrl)
        assertEquals("https://x.test/f?a=1&device_id=a+b", LicenseConfig.paymentFormUrlWithDeviceId("https://x.test/f?a=1", "a b"))
    }
}
