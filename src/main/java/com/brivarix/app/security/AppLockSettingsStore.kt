/*
 * Implements the settings repository on a Preferences DataStore. settings maps each stored
 * snapshot to AppLockSettings, using false and 1 when enabled or the version is absent. activate
 * and deactivate each write their keys in a single edit transaction.
 */
package com.brivarix.app.security

import android.content.Context

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.appLockDataStore by preferencesDataStore(name = "brivarix_app_lock")

private val KEY_ENABLED = booleanPreferencesKey("lock_enabled")
private val KEY_SALT = stringPreferencesKey("lock_salt_b64")
private val KEY_VERIFIER = stringPreferencesKey("lock_verifier_b64")
private val KEY_SALT_VERSION = intPreferencesKey("lock_salt_version")

class AppLockSettingsStore(
    private val context: Context
): AppLockSettingsRepository {
    // Emits again after every DataStore change, so collectors see the results of activate and
    // deactivate.
    override val settings: Flow<AppLockSettings> = context.appLockDataStore.data.map { prefs: Preferences ->
        AppLockSettings(
            enabled = prefs[KEY_ENABLED] ?: false,
            saltBase64 = prefs[KEY_SALT],
            verifierBase64 = prefs[KEY_VERIFIER],
            saltVersion = prefs[KEY_SALT_VERSION] ?: 1
        )
    }

    override suspend fun activate(saltBase64: String, verifierBase64: String, saltVersion: Int) {
        context.appLockDataStore.edit { prefs ->
            prefs[KEY_ENABLED] = true
            // All four keys are written in one edit, so a reader never sees a verifier without its
            // salt.
            prefs[KEY_SALT] = saltBase64
            prefs[KEY_VERIFIER] = verifierBase64
            prefs[KEY_SALT_VERSION] = saltVersion
        }
    }

    override suspend fun deactivate() {
        context.appLockDataStore.edit { prefs ->
            prefs[KEY_ENABLED] = false
            // The salt version key stays, so a later read keeps the last stored version instead of
            // the default 1.
            prefs.remove(KEY_SALT)
            prefs.remove(KEY_VERIFIER)
        }
    }
}
