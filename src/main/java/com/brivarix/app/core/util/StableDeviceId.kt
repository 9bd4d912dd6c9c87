package com.brivarix.app.core.util

import java.security.MessageDigest

/**
 * Derives a stable device id from `Settings.Secure.ANDROID_ID`.
 *
 * The id is SHA-256-namespaced with a fixed prefix and returned as
 * UUID-formatted hex.
 */
object StableDeviceId {

    private const val NAMESPACE = "brivarix-device-id:v1:"

    /**
     * Returns a stable id derived from [androidId], or `null` when input is
     * missing / empty / known-broken / not hex.
     */
    fun fromAndroidId(androidId: String?): String? {
        val normalized = androidId?.trim()?.lowercase() ?: return null
        if (normalized.isEmpty()) return null
        if (normalized == KNOWN_BROKEN_ANDROID_ID) return null
        // Reject anything that is not lowercase hex.
        if (!normalized.all { it in '0'..'9' || it in 'a'..'f' }) return null

        val digest = MessageDigest.getInstance("SHA-256")
            .digest((NAMESPACE + normalized).toByteArray(Charsets.UTF_8))
        return formatAsUuid(digest)
    }

    /** ANDROID_ID value known to be shared by many devices. */
    private const val KNOWN_BROKEN_ANDROID_ID = "9774d56d682e549c"

    /**
     * Format the first 16 bytes of [digest] as a UUIDv4-shaped string.
     * The version + variant bits are forced to look like a UUIDv4.
     */
    private fun formatAsUuid(digest: ByteArray): String {
        val bytes = digest.copyOf(16)
        // version 4
        bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x40).toByte()
        // variant 2 (RFC 4122)
        bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte()
        val hex = bytes.joinToString("") { "%02x".format(it) }
        return buildString {
            append(hex, 0, 8); append('-')
            append(hex, 8, 12); append('-')
            append(hex, 12, 16); append('-')
            append(hex, 16, 20); append('-')
            append(hex, 20, 32)
        }
    }
}
