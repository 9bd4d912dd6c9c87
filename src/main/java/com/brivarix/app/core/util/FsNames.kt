package com.brivarix.app.core.util

/**
 * Filesystem-name safety rules: segment sanitization, truncation and
 * collision suffixes for relative paths.
 */
object FsNames {

    /** Characters forbidden in any filesystem name (replaced by [sanitizeSegment]). */
    private val INVALID_CHARS = charArrayOf('<', '>', ':', '"', '/', '\\', '|', '?', '*')

    /**
     * Reserved names (compared against the **stem** — the part before
     * the first `.` — uppercased).
     */
    private val RESERVED_NAMES = setOf(
        "CON", "PRN", "AUX", "NUL",
        "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
        "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9",
    )

    /** Maximum length of a single path segment. */
    private const val MAX_SEGMENT_LENGTH = 200

    /** Maximum length of the full path (prefix plus relative path). */
    private const val MAX_TOTAL_PATH_LENGTH = 240

    /** Maximum length of a sanitized device name. */
    private const val MAX_DEVICE_NAME_LENGTH = 120

    /**
     * Replaces every invalid character (and control chars) in a single
     * path segment with `_`, trims the end, and prefixes `_` if the
     * stem is a reserved name.
     */
    fun sanitizeSegment(name: String): String {
        val replaced = name.map { ch -> if (ch.code < 0x20 || ch in INVALID_CHARS) '_' else ch }
            .joinToString("")
        val trimmed = replaced.trimEnd(' ', '.')
        val safe = trimmed.ifEmpty { "_" }
        val stem = safe.substringBefore('.').uppercase()
        return if (stem in RESERVED_NAMES) "_$safe" else safe
    }

    /** Sanitizes every segment of a relative path (and rejoins with `/`). */
    fun sanitizeRelPath(relPath: String): String =
        relPath.split('/').joinToString("/") { sanitizeSegment(it) }

    /**
     * Truncates a segment longer than [MAX_SEGMENT_LENGTH] using the
     * suffix rule `name~tag[:8].ext` (see [truncateWithSuffix]).
     */
    fun truncateSegmentIfNeeded(segment: String, tag: String): String {
        if (segment.length <= MAX_SEGMENT_LENGTH) return segment
        return truncateWithSuffix(segment, tag, MAX_SEGMENT_LENGTH)
    }

    /**
     * Sanitizes and truncates every segment of a relative path, using the same
     * suffix rule as [truncateSegmentIfNeeded].
     */
    fun sanitizeAndTruncateRelPath(relPath: String, tag: String): String =
        relPath.split('/').joinToString("/") { seg ->
            truncateSegmentIfNeeded(sanitizeSegment(seg), tag)
        }

    /**
     * Appends a collision suffix `name~tag.ext` to the file name, where `tag` is
     * the first 8 characters of the provided [sha256] string.
     */
    fun withCollisionSuffix(relPathOrFileName: String, sha256: String): String {
        val lastSep = relPathOrFileName.lastIndexOf('/')
        val prefix = if (lastSep >= 0) relPathOrFileName.substring(0, lastSep + 1) else ""
        val fileName = if (lastSep >= 0) relPathOrFileName.substring(lastSep + 1) else relPathOrFileName
        val suffix = "~${sha256.take(8)}"
        val lastDot = fileName.lastIndexOf('.')
        val newFile = if (lastDot > 0) {
            fileName.substring(0, lastDot) + suffix + fileName.substring(lastDot)
        } else {
            fileName + suffix
        }
        return prefix + newFile
    }

    /**
     * Suffix truncation for a single segment (`name~tag[:8].ext`).
     * Truncates the original name keeping the extension intact; at least one
     * character of the name is kept.
     */
    fun truncateWithSuffix(fileName: String, tag: String, maxFileNameLength: Int): String {
        if (fileName.length <= maxFileNameLength) return fileName
        val suffix = "~${tag.take(8)}"
        val lastDot = fileName.lastIndexOf('.')
        val ext = if (lastDot > 0) fileName.substring(lastDot) else ""
        val originalName = if (lastDot > 0) fileName.substring(0, lastDot) else fileName
        val truncatedOriginal = originalName.take((maxFileNameLength - suffix.length - ext.length).coerceAtLeast(1))
        return truncatedOriginal + suffix + ext
    }

    /**
     * Shortens [relPath] so that `pathPrefixLength + relPath` fits in
     * [MAX_TOTAL_PATH_LENGTH]. First the longest segments are truncated; if that
     * is not enough, all directory levels are collapsed into `~tag[:8]/fileName`
     * and the file name is truncated further. Throws [IllegalStateException] if
     * the path still does not fit.
     */
    fun truncateRelPathIfNeeded(relPath: String, tag: String, pathPrefixLength: Int): String {
        val segments = relPath.split('/').toMutableList()
        // Segments are never truncated below the tag length plus two characters.
        val minFileSpace = tag.take(8).length + 2

        // First try: truncate the longest segment repeatedly until the total fits.
        var iter = 0
        while (pathPrefixLength + segments.joinToString("/").length > MAX_TOTAL_PATH_LENGTH &&
            iter < segments.size * 4 + 8
        ) {
            iter++
            val currentTotal = pathPrefixLength + segments.joinToString("/").length
            val excess = currentTotal - MAX_TOTAL_PATH_LENGTH
            // Truncate the longest segment by excess.
            val idx = segments.indices.maxByOrNull { segments[it].length } ?: break
            val seg = segments[idx]
            if (seg.length <= minFileSpace) break
            val maxKeep = (seg.length - excess).coerceAtLeast(minFileSpace)
            if (maxKeep >= seg.length) break
            segments[idx] = truncateWithSuffix(seg, tag, maxKeep)
        }

        // If still over, collapse all directory levels into `~tag[:8]/filename`.
        val fullCandidate = segments.joinToString("/")
        if (pathPrefixLength + fullCandidate.length > MAX_TOTAL_PATH_LENGTH && segments.size > 1) {
            val fileName = segments.last()
            segments.clear()
            segments.add("~${tag.take(8)}")
            segments.add(fileName)
            // Re-check fit with the collapsed path.
            var iter2 = 0
            while (pathPrefixLength + segments.joinToString("/").length > MAX_TOTAL_PATH_LENGTH && iter2 < 8) {
                iter2++
                val currentTotal = pathPrefixLength + segments.joinToString("/").length
                val excess = currentTotal - MAX_TOTAL_PATH_LENGTH
                val fn = segments[1]
                if (fn.length <= minFileSpace) break
                val maxKeep = (fn.length - excess).coerceAtLeast(minFileSpace)
                if (maxKeep >= fn.length) break
                segments[1] = truncateWithSuffix(fn, tag, maxKeep)
            }
        }
        val joined = segments.joinToString("/")
        check(pathPrefixLength + joined.length <= MAX_TOTAL_PATH_LENGTH) {
            "Caminho não cabe em $MAX_TOTAL_PATH_LENGTH mesmo após colapsar diretórios " +
                "(prefixo=$pathPrefixLength, resultado=${joined.length})."
        }
        return joined
    }

    /**
     * Validates a folder-name segment. Returns `true` iff [value] is:
     *
     * - Non-empty.
     * - `<= MAX_SEGMENT_LENGTH` chars.
     * - Free of [INVALID_CHARS] and control chars.
     * - Not `.` or `..`.
     */
    fun isValidFolderNameSegment(value: String): Boolean {
        if (value.isEmpty()) return false
        if (value.length > MAX_SEGMENT_LENGTH) return false
        if (value == "." || value == "..") return false
        for (ch in value) {
            if (ch.code < 0x20) return false
        }
        for (bad in INVALID_CHARS) {
            if (value.contains(bad)) return false
        }
        return true
    }

    /**
     * Builds and sanitizes a device name: trims, title-cases the first letter of
     * each word, sanitizes via [sanitizeSegment], limits to
     * [MAX_DEVICE_NAME_LENGTH] and trims the end. If the result is blank or `"_"`,
     * the fallback `"Android"` is used.
     */
    fun sanitizeDeviceName(raw: String): String {
        val collapsed = raw.trim().replace(Regex("\\s+"), " ")
        val titleCased = collapsed.split(' ').joinToString(" ") { word ->
            if (word.isEmpty()) word else word[0].uppercaseChar() + word.substring(1)
        }
        val sanitized = sanitizeSegment(titleCased).take(MAX_DEVICE_NAME_LENGTH)
            .trimEnd(' ', '.')
        val safe = if (sanitized.isBlank()) "Android" else sanitized
        // A name made only of invalid characters sanitizes to "_"; never use that as a device name.
        return if (safe == "_") "Android" else safe
    }
}
