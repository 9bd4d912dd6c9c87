package com.brivarix.app.data.index.schema

const val INDEX_SCHEMA = "brivarix.index/1"

fun IndexV1.entryBySrc(src: String): IndexEntryV1? = files.firstOrNull { it.src == src }

/**
 * Duplicate sha256 values collapse to one key; the entry later in files replaces the earlier one.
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
