package com.brivarix.app.license

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64

/**
 * The canonical form of a signed licence request and the encodings it uses. The canonical request
 * is one field per line: method, path, sorted query, timestamp, nonce, install UUID and the
 * base64url SHA-256 of the raw body.
 */
object LicenseCanonical {
    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    fun base64UrlEncode(data: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    /** Padded or unpadded input; anything undecodable gives an empty array. */
    fun base64UrlDecode(text: String): ByteArray =
        runCatching { Base64.getUrlDecoder().decode(text.trimEnd('=')) }.getOrDefault(ByteArray(0))

    fun build(
        method: String,
        path: String,
        queryParams: Map<String, String>,
        timestampEpochSeconds: Long,
        nonce: String,
        installUuid: String,
        rawBody: ByteArray,
    ): String {
        val query = queryParams.toSortedMap().entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        return listOf(
            method.uppercase(),
            path,
            query,
            timestampEpochSeconds.toString(),
            nonce,
            installUuid,
            base64UrlEncode(sha256(rawBody)),
        ).joinToString("\n")
    }
}
