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
