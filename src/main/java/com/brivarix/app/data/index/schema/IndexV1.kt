/*
 * Holds a serializable snapshot of a folder's file index, with lookup helpers. Counts are stored
 * separately from files, so call withCounts after changing files to keep them in step.
 */
package com.brivarix.app.data.index.schema

import kotlinx.serialization.Serializable

/** Полный снимок индекса. */
@Serializable
data class IndexV1(
    val schema: String = INDEX_SCHEMA,
    val deviceId: String,
    val folderName: String,
    val generatedAt: String,
    val appVersion: String,
    val counts: IndexCountsV1,
    val files: List<IndexEntryV1> = emptyList(),
)

const val INDEX_SCHEMA = "brivarix.index/1"

/**
 * Scans linearly and returns the first entry whose src matches, or null if none does.
 */
fun IndexV1.entryBySrc(src: String): IndexEntryV1? = files.firstOrNull { it.src == src }

/**
 * When two entries share a sha256, the later one takes the map slot.
 */
fun IndexV1.entriesBySha(): Map<String, IndexEntryV1> = files.associateBy { it.sha256 }

/** Пересчитывает counts по списку files. */
fun IndexV1.withCounts(): IndexV1 =
    copy(
        counts =
            IndexCountsV1(
                files.size,
                files.sumOf { it.aliases.size },
                files.sumOf { it.size },
            ),
    )
