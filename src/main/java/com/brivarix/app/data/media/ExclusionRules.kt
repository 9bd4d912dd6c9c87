package com.brivarix.app.data.media

import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.MediaExclusionSubject
import com.brivarix.app.core.model.SelectionMode

/**
 * Centralised exclusion logic for media items.
 *
 * Exclusions are based on the item's path and state flags. Messenger media
 * overrides are a separate inclusion path (see [MessengerMediaAllowlist]) and
 * do not modify these rules.
 */
object ExclusionRules {

    /** Directory names that indicate cached/thumbnail content. */
    private val CACHE_SEGMENTS = setOf(
        "thumbnails", ".thumbnails", "cache", ".cache", "caches", ".face",
    )

    /** Path prefixes of private app storage that must never be scanned. */
    private val PRIVATE_APP_PREFIXES = listOf("android/data", "android/obb")

    /** The app's own destination folders -- always skipped by scanners. */
    private val OWN_DESTINATION_PREFIXES = listOf("chupa cabra", ".brivarix")

    /**
     * Checks whether a media item is excluded (not eligible) regardless of
     * the user's folder selection.
     *
     * @param item Entry with path/state flags.
     * @return true if the item is excluded and must be skipped.
     */
    fun isExcluded(item: MediaExclusionSubject): Boolean {
        // Pending or trashed items.
        if (item.isPending || item.isTrashed) return true

        val normalised = item.srcRelPath.trim('/').lowercase()
        val segments = normalised.split('/')

        // Cache/thumbnail directories.
        if (segments.any { it in CACHE_SEGMENTS }) return true

        // Trash directories (any segment that looks like trash).
        if (segments.any { isTrashSegment(it) }) return true

        // Orphaned media directory.
        if (segments.any { it == "lost.dir" }) return true

        // Private app storage.
        if (PRIVATE_APP_PREFIXES.any { normalised.startsWith("$it/") || normalised == it }) return true

        // App's own destination folders.
        if (OWN_DESTINATION_PREFIXES.any { normalised.startsWith("$it/") || normalised == it }) return true

        // Partial/temp files.
        if (segments.last().endsWith(".tmp") || segments.last().endsWith(".part")) return true

        return false
    }

    private fun isTrashSegment(segment: String): Boolean =
        segment.startsWith(".trash") || segment == ".trashed"

    /**
     * Checks whether an item's path falls within the selected folder set.
     *
     * @param item   Entry with path/state flags.
     * @param selection Folder selection made by the user (exact or prefix match).
     * @return true if the item is in a selected folder.
     */
    fun isWithinSelection(
        item: MediaExclusionSubject,
        selection: FolderSelection,
    ): Boolean {
        if (selection.mode == SelectionMode.UNCONFIGURED) return false
        if (selection.mode == SelectionMode.ALL_PHOTOS) return true

        val normalised = item.srcRelPath.trim('/').lowercase()
        return selection.folders.any { folder ->
            val normalizedFolder = folder.trim('/').lowercase()
            normalised == normalizedFolder || normalised.startsWith("$normalizedFolder/")
        }
    }

    /**
     * Combined filter: returns true if the item is NOT excluded AND is
     * within the user's selection.
     */
    fun shouldInclude(
        item: MediaExclusionSubject,
        selection: FolderSelection,
    ): Boolean {
        if (!isWithinSelection(item, selection)) return false

        return if (selection.mode == SelectionMode.SELECTED_FOLDERS) {
            !isAlwaysExcluded(item)
        } else {
            !isExcluded(item)
        }
    }

    /**
     * Exclusions that apply even when explicit folders are selected;
     * currently the same as [isExcluded].
     */
    private fun isAlwaysExcluded(item: MediaExclusionSubject): Boolean {
        return isExcluded(item)
    }
}
