@file:JvmName("LicenseIdentityStoreKt")

package com.brivarix.app.license

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys

/**
 * The delegate keeps one DataStore per file name, so no other delegate in the process may use this
 * name.
 */
private val Context.licenseDataStore: DataStore<Preferences> by preferencesDataStore(name = "brivarix_license")

/**
 * These key names are stored on disk, so renaming one leaves values saved under the old name
 * unread.
 */
private val KEY_INSTALL_UUID = PreferencesKeys.stringKey("install_uuid")

private val KEY_CACHED_ENABLED = PreferencesKeys.booleanKey("cached_enabled")

private val KEY_CACHED_STATE = PreferencesKeys.stringKey("cached_state")

private val KEY_CACHED_MESSAGE = PreferencesKeys.stringKey("cached_message")

private val KEY_CACHED_EXPIRES_AT = PreferencesKeys.longKey("cached_expires_at")

private val KEY_LAST_REFRESH_FAILED = PreferencesKeys.booleanKey("last_refresh_failed")
