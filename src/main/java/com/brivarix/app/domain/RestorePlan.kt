package com.brivarix.app.domain

/**
 * План восстановления: файлы к восстановлению и счётчики по категориям.
 */
data class RestorePlan(
    val toRestore: List<RestoreItem>,              // файлы к восстановлению
    val protectedCount: Int,                       // уже существуют, точно такие же, не тронуты
    val missingCount: Int,                         // отсутствуют
    val conflictCount: Int,                        // изменены
    val totalBytesToRestore: Long,
    val skippedNonPhotoCount: Int = 0,             // пропущенные записи, не являющиеся фото
)
