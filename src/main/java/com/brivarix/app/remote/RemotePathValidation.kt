package com.brivarix.app.remote

internal object RemotePathValidation {
    private const val MAX_TOTAL_LENGTH = 240
    private const val MAX_SEGMENT_LENGTH = 200

    /**
     * Accepts only relative forward-slash paths. It rejects a leading slash, backslashes, empty,
     * "." or ".." segments, and control characters. Limits are 240 chars in total and 200 per
     * segment.
     */
    fun isValidRelativePath(path: String): Boolean {
        if (path.isBlank() || path.length > MAX_TOTAL_LENGTH) return false
        if ('\\' in path || path.startsWith('/') || '/' + "/" in path) return false
        if (path.any { it.code < 0x20 }) return false  // Caracteres de controle.
        val segments = path.split('/')
        if (segments.isEmpty()) return true
        return segments.all {
            it.isNotEmpty() && it != "." && it != ".." && it.length <= MAX_SEGMENT_LENGTH
        }
    }

    /**
     * Lowercase hex only, so uppercase digests are rejected.
     */
    fun isValidSha256(value: String): Boolean =
        value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }

    fun isAllowedMime(
        mime: String,
        allowed: Set<String>
    ): Boolean = mime in allowed

    /**
     * Zero-byte files are rejected, and maxFileBytes itself is allowed.
     */
    fun isValidSize(size: Long, maxFileBytes: Long): Boolean = size in 1..maxFileBytes
}
