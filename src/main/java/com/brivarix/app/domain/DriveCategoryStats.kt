/*
 * Tallies an index's entries per media type, by file count or by summed size, and merges two
 * per-type byte maps. Entries are grouped through category, so every entry lands in some MediaType
 * bucket.
 */
package com.brivarix.app.domain

import com.brivarix.app.core.model.MediaType
import com.brivarix.app.data.index.schema.IndexV1

/** Per-category tallies computed from an already-loaded [com.brivarix.app.data.index.schema.IndexV1]. */
object DriveCategoryStats {

    fun countByCategory(index: IndexV1): Map<MediaType, Int> {
        val result = LinkedHashMap<MediaType, Int>()
        for (e in index.files) {
            val t = category(e.mediaType)
            result[t] = (result[t] ?: 0) + 1
        }
        return result
    }

    fun bytesByCategory(index: IndexV1): Map<MediaType, Long> {
        val result = LinkedHashMap<MediaType, Long>()
        for (e in index.files) {
            val t = category(e.mediaType)
            result[t] = (result[t] ?: 0L) + e.size
        }
        return result
    }

    /**
     * valueOf is case-sensitive, so a stored name that matches no MediaType constant exactly is
     * counted under PHOTO.
     */
    private fun category(mediaType: String): MediaType {
        return runCatching { MediaType.valueOf(mediaType) }.getOrDefault(MediaType.PHOTO)
    }

    /** Byte-sum two per-category maps together. */
    fun mergeBytes(a: Map<MediaType, Long>, b: Map<MediaType, Long>): Map<MediaType, Long> {
        val result = LinkedHashMap<MediaType, Long>()
        // Iterates the union of keys. A key present in only one map keeps that map's value, so
        // {PHOTO: 10} merged with {PHOTO: 5} gives {PHOTO: 15}.
        for (k in a.keys + b.keys) {
            result[k] = (a[k] ?: 0L) + (b[k] ?: 0L)
        }
        return result
    }
}
