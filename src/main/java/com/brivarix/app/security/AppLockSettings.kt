/*
 * Persisted lock configuration, whose defaults mean lock off and nothing stored.
 */
package com.brivarix.app.security

data class AppLockSettings(
    val enabled: Boolean = false,
    val saltBase64: String? = null,
    val verifierBase64: String? = null,
    val saltVersion: Int = 1
)
