package com.brivarix.app.core.model

import kotlinx.serialization.Serializable

/**
 * Which on-device folders the backup watches.
 */
@Serializable
data class FolderSelection(
    val mode: SelectionMode = SelectionMode.UNCONFIGURED,
    /** Relative folder paths. */
    val folders: List<String> = emptyList(),
) {
    /** False only for a folder selection that is empty or holds an unsafe path. */
    fun isValid(): Boolean = when (mode) {
        SelectionMode.SELECTED_FOLDERS ->
            folders.isNotEmpty() && folders.all { isValidRelativeFolder(it) }
        else -> true
    }

    companion object {
        /**
         * Trims entries, drops empty ones and removes case-insensitive
         * duplicates while preserving first-seen order.
         */
        fun normalizedFolders(raw: List<String>): List<String> =
            raw
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinctBy { it.lowercase() }

        /**
         * A safe, relative folder path: no leading slash, no backslash,
         * no `.` or `..`, no double slash, non-empty segments only.
         */
        internal fun isValidRelativeFolder(path: String): Boolean {
            if (path.isBlank()) return false
            if ('\\' in path) return false
            if (path.startsWith('/')) return false
            if ("//" in path) return false
            val segments = path.split('/')
            if (segments.any { it.isEmpty() || it == "." || it == ".." }) return false
            return true
        }
    }
}
