package com.brivarix.app.domain

import com.brivarix.app.data.index.schema.IndexEntryV1

/**
 * Отдельная восстанавливаемая единица.
 * Содержит метаданные из индекса и целевое расположение.
 */
data class RestoreItem(
    val entry: IndexEntryV1,
    val relPath: String,      // относительный путь
    val destination: RestoreDestination,
)
