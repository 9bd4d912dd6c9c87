/*
 * Keeps the license identity in a Preferences DataStore named brivarix_license, one key per field
 * of LicenseIdentityRecord. read takes one snapshot and fills false for absent booleans. Each
 * writer runs inside a single edit, so its keys commit together. saveConfirmedStatus rewrites the
 * whole cached status and clears the failure flag, while markRefreshOutcome changes only that flag
 * and leaves the cached status as it was.
 */
@file:JvmName("LicenseIdentityStoreKt")

package com.brivarix.app.license

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.first

/**
 * The preferencesDataStore delegate keeps a single instance for this name, which DataStore needs
 * for each file within a process.
 */
private val Context.licenseDataStore: DataStore<Preferences> by preferencesDataStore(name = "brivarix_license")

private val KEY_INSTALL_UUID = stringPreferencesKey("install_uuid")

private val KEY_CACHED_ENABLED = booleanPreferencesKey("cached_enabled")

private val KEY_CACHED_STATE = stringPreferencesKey("cached_state")

private val KEY_CACHED_MESSAGE = stringPreferencesKey("cached_message")

private val KEY_CACHED_EXPIRES_AT = longPreferencesKey("cached_expires_at")

private val KEY_LAST_REFRESH_FAILED = booleanPreferencesKey("last_refresh_failed")

/** [LicenseIdentityStore] on [licenseDataStore]: the install UUID and the last confirmed status. */
class DataStoreLicenseIdentityStore(private val context: Context) : LicenseIdentityStore {

    override suspend fun ensureInstallUuid(): String {
        // Assigned inside the edit block; if edit throws, the exception propagates and this value
        // is never returned.
        var uuid = ""
        // Created inside the edit, so two callers never store two different ids.
        context.licenseDataStore.edit { prefs ->
            uuid = prefs[KEY_INSTALL_UUID] ?: UUID.randomUUID().toString().also { prefs[KEY_INSTALL_UUID] = it }
        }
        return uuid
    }

    override suspend fun read(): LicenseIdentityRecord {
        // first() reads the current snapshot and stops collecting, so later writes do not show up
        // in the returned record.
        val prefs = context.licenseDataStore.data.first()
        return LicenseIdentityRecord(
            installUuid = prefs[KEY_INSTALL_UUID],
            cachedEnabled = prefs[KEY_CACHED_ENABLED] ?: false,
            cachedState = prefs[KEY_CACHED_STATE],
            cachedMessage = prefs[KEY_CACHED_MESSAGE],
            cachedExpiresAtEpochSeconds = prefs[KEY_CACHED_EXPIRES_AT],
            lastRefreshFailed = prefs[KEY_LAST_REFRESH_FAILED] ?: false,
        )
    }

    /** A confirmed status is also a successful refresh. */
    override suspend fun saveConfirmedStatus(status: LicenseStatus) {
        context.licenseDataStore.edit { prefs ->
            prefs[KEY_CACHED_ENABLED] = status.enabled
            prefs[KEY_CACHED_STATE] = status.state.wireValue
            prefs[KEY_CACHED_MESSAGE] = status.message
            val expires = status.expiresAtEpochSeconds
            // A null expiry removes the key, so read then returns null instead of an older stored
            // expiry.
            if (expires == null) prefs.remove(KEY_CACHED_EXPIRES_AT) else prefs[KEY_CACHED_EXPIRES_AT] = expires
            prefs[KEY_LAST_REFRESH_FAILED] = false
        }
    }

    override suspend fun markRefreshOutcome(succeeded: Boolean) {
        // Stores the inverse: a successful refresh clears the failure flag and a failed one sets
        // it.
        context.licenseDataStore.edit { it[KEY_LAST_REFRESH_FAILED] = !succeeded }
    }
}
