@file:JvmName("RemoteCredentialStoreKt")

package com.brivarix.app.remote

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * The delegate gives one shared DataStore per file name; opening the same file twice is not
 * allowed.
 */
private val Context.remoteDataStore by preferencesDataStore(name = "brivarix_remote")

internal val KEY_ENDPOINT = stringPreferencesKey("endpoint")

internal val KEY_DEVICE_ID = stringPreferencesKey("device_id")

internal val KEY_SECRET_CIPHERTEXT_B64 = stringPreferencesKey("secret_ciphertext")

internal val KEY_SECRET_IV_B64 = stringPreferencesKey("secret_iv")

private const val KEYSTORE_ALIAS = "brivarix_remote_secret"

/**
 * GCM authentication tag length in bits, the largest size.
 */
private const val GCM_TAG_BITS = 128
