package com.brivarix.app.domain

/**
 * Где восстанавливать: оригинальный путь или резервное расположение.
 */
enum class RestoreDestination { ORIGINAL, FALLBACK }
