/*
 * Contract for observing lock settings and for storing or clearing the PIN verifier.
 */
package com.brivarix.app.security

import kotlinx.coroutines.flow.Flow

interface AppLockSettingsRepository {
    val settings: Flow<AppLockSettings>
    suspend fun activate(saltBase64: String, verifierBase64: String, saltVersion: Int)
    suspend fun deactivate()
}
