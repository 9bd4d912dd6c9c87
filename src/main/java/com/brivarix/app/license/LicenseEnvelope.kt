/*
 * Checks a signed license envelope made of three dot-separated parts (prefix, base64url payload,
 * base64url signature) and turns its JSON payload into a LicenseEntitlementPayload.
 * decodeAndVerify first calls decodeAndVerifySignatureOnly for the format, signature and
 * device-binding checks, then applies the nbf/exp window against a clock value the caller passes
 * in. Each check that fails returns null. The private JsonObject helpers turn missing, null or
 * mistyped fields into null, so required claims reject the envelope and optional ones fall back to
 * defaults.
 */
package com.brivarix.app.license

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Reads the envelope payload; unknown fields are allowed. */
internal val envelopeJson = Json { ignoreUnknownKeys = true }

object LicenseEnvelope {
    /**
     * Must be the first part of the envelope and is also the start of the signed preimage.
     */
    const val PREFIX: String = "BACKU1"

    /**
     * Signature + binding checks via [decodeAndVerifySignatureOnly], then the validity window:
     * - exp must be after nbf
     * - nowEpochSeconds must satisfy nbf <= now < exp
     */
    @Throws(IOException::class)
    fun decodeAndVerify(
        envelope: String,
        trustedServerKeysByKid: Map<String, String>,
        expectedDeviceKeyId: String,
        nowEpochSeconds: Long,
    ): LicenseEntitlementPayload? {
        val payload = decodeAndVerifySignatureOnly(
            envelope = envelope,
            trustedServerKeysByKid = trustedServerKeysByKid,
            expectedDeviceKeyId = expectedDeviceKeyId,
        ) ?: return null
        // An empty or inverted window is rejected whatever the clock says, e.g. nbf=100, exp=100.
        if (payload.expiresAtEpochSeconds <= payload.notBeforeEpochSeconds) return null
        // The window is half-open: with nbf=100 and exp=200, now=100 passes and now=200 fails;
        // grace_until is not consulted here.
        if (nowEpochSeconds >= payload.notBeforeEpochSeconds && nowEpochSeconds < payload.expiresAtEpochSeconds) {
            return payload
        }
        return null
    }

    /**
     * Signature + binding checks only:
     * - signature must verify against trusted server keys
     * - bind MUST equal expectedDeviceKeyId
     * - no time-window checks (signature check still required)
     */
    @Throws(IOException::class)
    fun decodeAndVerifySignatureOnly(
        envelope: String,
        trustedServerKeysByKid: Map<String, String>,
        expectedDeviceKeyId: String,
    ): LicenseEntitlementPayload? {
        // Split has no limit, so a stray dot gives more than three parts and is rejected.
        val parts = envelope.split(".")
        if (parts.size != 3) return null
        if (parts[0] != PREFIX) return null

        val payloadPart = parts[1]
        val sigPart = parts[2]

        val payloadBytes = LicenseCanonical.base64UrlDecode(payloadPart)
        val sigBytes = LicenseCanonical.base64UrlDecode(sigPart)
        // An empty decoded payload or signature is rejected before any parsing.
        if (payloadBytes.isEmpty() || sigBytes.isEmpty()) return null

        val payloadJsonText = payloadBytes.toString(Charsets.UTF_8)
        // Malformed JSON and valid JSON that is not an object (an array or a primitive) both end
        // here as null.
        val payloadObj = runCatching { envelopeJson.parseToJsonElement(payloadJsonText) }.getOrNull() as? JsonObject
            ?: return null

        val kid = payloadObj.stringField("kid") ?: return null
        // An unknown kid is rejected before any crypto runs.
        val publicKeyB64 = trustedServerKeysByKid[kid] ?: return null

        // Signature MUST be verified unconditionally (before any acceptance logic).
        val preimage = "$PREFIX.$payloadPart"
        // The signed bytes are the prefix plus the payload text exactly as it appears in the
        // envelope, not re-serialized JSON.
        val signatureOk = LicenseCrypto.verify(
            canonicalString = preimage,
            signatureDer = sigBytes,
            publicKeyPem = publicKeyB64,
        )
        if (!signatureOk) return null

        // Binding and all claims are read only after the signature has passed.
        val bindKey = payloadObj.stringField("bind") ?: return null
        if (bindKey != expectedDeviceKeyId) return null

        // Required claims.
        val nbf = payloadObj.longField("nbf") ?: return null
        val exp = payloadObj.longField("exp") ?: return null
        // v must fit in an Int, see intField.
        val v = payloadObj.intField("v") ?: return null

        // Optional string claims default to empty.
        val iss = payloadObj.stringField("iss") ?: ""
        val sub = payloadObj.stringField("sub") ?: ""
        val sref = payloadObj.stringField("sref") ?: ""
        val plan = payloadObj.stringField("plan") ?: ""
        val state = payloadObj.stringField("state") ?: ""
        val mode = payloadObj.stringField("mode") ?: ""

        // A missing iat falls back to nbf.
        val iat = (payloadObj.longField("iat") ?: nbf)
        // grace_until is never earlier than exp: grace_until=50 with exp=100 gives 100, and an
        // absent value gives exp.
        val grace = payloadObj.longField("grace_until")?.let { it.coerceAtLeast(exp) } ?: exp

        // A missing or non-array feat gives an empty list, and JSON null entries are dropped.
        val feat = (payloadObj["feat"] as? JsonArray)
            ?.mapNotNull { it.jsonPrimitive.contentOrNull }
            ?: emptyList()

        // The arguments are positional, so their order must match the constructor's parameter
        // order.
        return LicenseEntitlementPayload(
            v,
            kid,
            iss,
            sub,
            bindKey,
            sref,
            plan,
            feat,
            state,
            iat,
            nbf,
            exp,
            grace,
            mode,
        )
    }

    /**
     * Any primitive yields its text, so a numeric field comes back as its digits; an object or
     * array becomes null through runCatching.
     */
    private fun JsonObject.stringField(name: String): String? {
        val el = this[name] ?: return null
        if (el is JsonNull) return null
        return runCatching { el.jsonPrimitive.contentOrNull }.getOrNull()
    }

    /**
     * longOrNull parses the text, so both 100 and "100" give 100, while 1.5 gives null.
     */
    private fun JsonObject.longField(name: String): Long? {
        val el = this[name] ?: return null
        if (el is JsonNull) return null
        return runCatching { el.jsonPrimitive.longOrNull }.getOrNull()
    }

    private fun JsonObject.intField(name: String): Int? {
        val l = longField(name)
        if (l == null) return null
        // A value outside the Int range, such as 2147483648, counts as missing rather than being
        // truncated.
        if (l < Int.MIN_VALUE || l > Int.MAX_VALUE) return null
        return l.toInt()
    }
}
