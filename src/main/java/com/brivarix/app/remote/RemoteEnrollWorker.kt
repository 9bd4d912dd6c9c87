package com.brivarix.app.remote

/**
 * Decode [hex] to a [ByteArray], returning `null` on any error.
 *
 * Rejects:
 * - Empty string
 * - Odd length
 * - Non-hex characters (upper- and lower-case hex digits are both accepted)
 */
internal fun decodeHexOrNull(hex: String): ByteArray? {
    // Each byte needs two digits, so "abc" is rejected.
    if (hex.isEmpty() || hex.length % 2 != 0) return null
    val result = ByteArray(hex.length / 2)
    for (i in result.indices) {
        val hi = Character.digit(hex[i * 2], 16)
        val lo = Character.digit(hex[i * 2 + 1], 16)
        // Character.digit returns -1 for any non-hex character.
        if (hi == -1 || lo == -1) return null
        // Example: "7f" gives 7 shl 4 + 15 = 127. "ff" gives 255, which becomes -1 as a Byte.
        result[i] = ((hi shl 4) + lo).toByte()
    }
    return result
}

/**
 * Decode [hex] and require exactly [expectedByteLength] bytes; returns null on
 * any mismatch.
 */
internal fun decodeFixedHexOrNull(hex: String, expectedByteLength: Int): ByteArray? {
    val bytes = decodeHexOrNull(hex) ?: return null
    // Example: 64 hex characters give 32 bytes.
    return if (bytes.size == expectedByteLength) bytes else null
}
