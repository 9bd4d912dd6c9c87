package com.brivarix.app.ui.components

/**
 * Упрощённый аналог `WindowSizeClass`: классы ширины окна.
 */
internal enum class WindowWidthClass { COMPACT, MEDIUM, EXPANDED }
