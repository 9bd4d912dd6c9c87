package com.brivarix.app.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.serialization.json.Json

/**
 * The store file name and the key names below locate saved data; renaming any of them leaves
 * values saved under the old name unread.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "brivarix_settings")

private val KEY_DEVICE_ID = stringPreferencesKey("device_id")
private val KEY_DEVICE_NAME_OVERRIDE = stringPreferencesKey("device_name_override")
private val KEY_KNOWN_DRIVES = stringPreferencesKey("known_drives_json")
private val KEY_FOLDER_SELECTION = stringPreferencesKey("folder_selection_json")
private val KEY_BATTERY_PROMPT_DISMISSED = booleanPreferencesKey("battery_prompt_dismissed")
/**
 * A suffixed key is a distinct key; a value saved under another suffix is not read here.
 */
private val KEY_VIDEO_PERMISSION_PROMPTED = booleanPreferencesKey("video_permission_prompted_v2")
private val KEY_AUDIO_PERMISSION_PROMPTED = booleanPreferencesKey("audio_permission_prompted_v1")
private val KEY_USB_CATEGORY_PHOTOS = booleanPreferencesKey("usb_category_photos")
private val KEY_USB_CATEGORY_VIDEOS = booleanPreferencesKey("usb_category_videos")
private val KEY_USB_CATEGORY_DOCUMENTS = booleanPreferencesKey("usb_category_documents")
private val KEY_USB_CATEGORY_AUDIO = booleanPreferencesKey("usb_category_audio")
private val KEY_USB_CATEGORY_MESSENGER_MEDIA = booleanPreferencesKey("usb_category_messenger_media")
private val KEY_USB_CATEGORIES_CHOSEN = booleanPreferencesKey("usb_categories_chosen")

private val settingsJson =
    Json {
        // Stored JSON with fields the target class lacks still decodes instead of throwing.
        ignoreUnknownKeys = true
    }
