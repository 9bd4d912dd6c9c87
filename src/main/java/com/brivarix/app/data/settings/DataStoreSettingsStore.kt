/*
 * Persists the app settings in one Preferences DataStore, with flags stored as booleans and the
 * drive list and folder selection stored as JSON strings. The settings flow rebuilds an
 * AppSettings from every preferences emission and substitutes defaults for missing or undecodable
 * values. update takes a snapshot, makes sure a persisted device id exists, applies the caller's
 * transform and writes the result back in a single edit. The adopt methods write the device id,
 * and optionally the selections, directly instead of going through update.
 */
package com.brivarix.app.data.settings

import android.content.Context
import android.provider.Settings
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.UsbCategorySelection
import com.brivarix.app.core.util.StableDeviceId
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * The delegate yields a single DataStore for this file name, and every read and write in this
 * class goes through it.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "brivarix_settings")

/**
 * These key strings are the stored identifiers. Renaming one makes existing values unreadable, and
 * those values then fall back to the defaults in the settings mapping.
 */
private val KEY_DEVICE_ID = stringPreferencesKey("device_id")
private val KEY_DEVICE_NAME_OVERRIDE = stringPreferencesKey("device_name_override")
private val KEY_KNOWN_DRIVES = stringPreferencesKey("known_drives_json")
private val KEY_FOLDER_SELECTION = stringPreferencesKey("folder_selection_json")
private val KEY_BATTERY_PROMPT_DISMISSED = booleanPreferencesKey("battery_prompt_dismissed")
private val KEY_VIDEO_PERMISSION_PROMPTED = booleanPreferencesKey("video_permission_prompted_v2")
private val KEY_AUDIO_PERMISSION_PROMPTED = booleanPreferencesKey("audio_permission_prompted_v1")
private val KEY_USB_CATEGORY_PHOTOS = booleanPreferencesKey("usb_category_photos")
private val KEY_USB_CATEGORY_VIDEOS = booleanPreferencesKey("usb_category_videos")
private val KEY_USB_CATEGORY_DOCUMENTS = booleanPreferencesKey("usb_category_documents")
private val KEY_USB_CATEGORY_AUDIO = booleanPreferencesKey("usb_category_audio")
private val KEY_USB_CATEGORY_MESSENGER_MEDIA = booleanPreferencesKey("usb_category_messenger_media")
private val KEY_USB_CATEGORIES_CHOSEN = booleanPreferencesKey("usb_categories_chosen")
private val KEY_LIBRARY_USE_ALL_FOLDERS = booleanPreferencesKey("library_use_all_folders")
private val KEY_LIBRARY_USE_ALL_AUDIO_FOLDERS = booleanPreferencesKey("library_use_all_audio_folders")
private val KEY_USB_MIRRORING_ENABLED = booleanPreferencesKey("usb_mirroring_enabled")
private val KEY_HOMONYM_CONFLICT = booleanPreferencesKey("homonym_conflict")

/**
 * With ignoreUnknownKeys, stored JSON that carries extra fields still decodes instead of throwing
 * and being replaced by a default.
 */
private val settingsJson =
    Json {
        ignoreUnknownKeys = true
    }

/** [SettingsStore] backed by Jetpack DataStore Preferences. */
class DataStoreSettingsStore(private val context: Context) : SettingsStore {

    /**
     * Missing boolean keys default to false, except photos, which defaults to true, so a fresh
     * install starts with only photos selected. When no id is stored, each emission produces a
     * different random deviceId until ensureDeviceId persists one. Drive JSON that fails to decode
     * becomes an empty list. A folder selection that fails to decode or fails isValid becomes
     * FolderSelection().
     */
    override val settings: Flow<AppSettings> =
        context.dataStore.data.map { prefs ->
            AppSettings(
                deviceId = prefs[KEY_DEVICE_ID] ?: UUID.randomUUID().toString(), // not persisted on read
                deviceNameOverride = prefs[KEY_DEVICE_NAME_OVERRIDE],
                knownDrives = prefs[KEY_KNOWN_DRIVES]
                    ?.let { runCatching { settingsJson.decodeFromString<List<KnownDrive>>(it) }.getOrNull() }
                    ?: emptyList(),
                folderSelection = prefs[KEY_FOLDER_SELECTION]
                    ?.let { runCatching { settingsJson.decodeFromString<FolderSelection>(it) }.getOrNull() }
                    ?.takeIf { it.isValid() }
                    ?: FolderSelection(),
                batteryPromptDismissed = prefs[KEY_BATTERY_PROMPT_DISMISSED] ?: false,
                videoPermissionPrompted = prefs[KEY_VIDEO_PERMISSION_PROMPTED] ?: false,
                audioPermissionPrompted = prefs[KEY_AUDIO_PERMISSION_PROMPTED] ?: false,
                usbCategorySelection = UsbCategorySelection(
                    photos = prefs[KEY_USB_CATEGORY_PHOTOS] ?: true,
                    videos = prefs[KEY_USB_CATEGORY_VIDEOS] ?: false,
                    documents = prefs[KEY_USB_CATEGORY_DOCUMENTS] ?: false,
                    audio = prefs[KEY_USB_CATEGORY_AUDIO] ?: false,
                    messengerMedia = prefs[KEY_USB_CATEGORY_MESSENGER_MEDIA] ?: false,
                    chosen = prefs[KEY_USB_CATEGORIES_CHOSEN] ?: false,
                ),
                libraryUseAllFolders = prefs[KEY_LIBRARY_USE_ALL_FOLDERS] ?: false,
                libraryUseAllAudioFolders = prefs[KEY_LIBRARY_USE_ALL_AUDIO_FOLDERS] ?: false,
                usbMirroringEnabled = prefs[KEY_USB_MIRRORING_ENABLED] ?: false,
                homonymConflict = prefs[KEY_HOMONYM_CONFLICT] ?: false,
            )
        }

    /**
     * A stored id always wins. Otherwise the ANDROID_ID lookup is wrapped in runCatching so that a
     * throwing lookup becomes null, and a random UUID is used whenever StableDeviceId yields null.
     */
    override suspend fun ensureDeviceId(): String {
        context.dataStore.data.first()[KEY_DEVICE_ID]?.let { return it }
        val id = StableDeviceId.fromAndroidId(
            runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }
                .getOrNull(),
        ) ?: UUID.randomUUID().toString()
        // Persisting here lets later reads and update calls see the same id instead of the
        // per-emission random fallback.
        context.dataStore.edit { prefs -> prefs[KEY_DEVICE_ID] = id }
        return id
    }

    override suspend fun update(transform: (AppSettings) -> AppSettings) {
        // The id is ensured first so that the transform receives the persisted id. Without this
        // step, the random read-time fallback could be written back as the device id.
        val deviceId = ensureDeviceId()
        var current = settings.first()
        // Replace the read-time fallback id with the persisted one.
        current = current.copy(deviceId = deviceId)
        // The transform runs on the snapshot outside the edit block, and the edit below writes the
        // values derived from that snapshot.
        val next = transform(current)
        context.dataStore.edit { prefs ->
            prefs[KEY_DEVICE_ID] = next.deviceId
            next.deviceNameOverride?.let { prefs[KEY_DEVICE_NAME_OVERRIDE] = it }
            // The explicit list serializer encodes the drives as a JSON array, so an empty list is
            // stored as "[]" and decodes back to an empty list.
            prefs[KEY_KNOWN_DRIVES] = settingsJson.encodeToString(
                kotlinx.serialization.builtins.ListSerializer(KnownDrive.serializer()),
                next.knownDrives,
            )
            prefs[KEY_FOLDER_SELECTION] = settingsJson.encodeToString(
                FolderSelection.serializer(),
                next.folderSelection,
            )
            prefs[KEY_BATTERY_PROMPT_DISMISSED] = next.batteryPromptDismissed
            prefs[KEY_VIDEO_PERMISSION_PROMPTED] = next.videoPermissionPrompted
            prefs[KEY_AUDIO_PERMISSION_PROMPTED] = next.audioPermissionPrompted
            prefs[KEY_USB_CATEGORY_PHOTOS] = next.usbCategorySelection.photos
            prefs[KEY_USB_CATEGORY_VIDEOS] = next.usbCategorySelection.videos
            prefs[KEY_USB_CATEGORY_DOCUMENTS] = next.usbCategorySelection.documents
            prefs[KEY_USB_CATEGORY_AUDIO] = next.usbCategorySelection.audio
            prefs[KEY_USB_CATEGORY_MESSENGER_MEDIA] = next.usbCategorySelection.messengerMedia
            prefs[KEY_USB_CATEGORIES_CHOSEN] = next.usbCategorySelection.chosen
            prefs[KEY_LIBRARY_USE_ALL_FOLDERS] = next.libraryUseAllFolders
            prefs[KEY_LIBRARY_USE_ALL_AUDIO_FOLDERS] = next.libraryUseAllAudioFolders
            prefs[KEY_USB_MIRRORING_ENABLED] = next.usbMirroringEnabled
            prefs[KEY_HOMONYM_CONFLICT] = next.homonymConflict
        }
    }

    override suspend fun updateUsbCategorySelection(selection: UsbCategorySelection) {
        update { it.copy(usbCategorySelection = selection) }
    }

    /**
     * An invalid selection is rejected before anything is written, and the caller gets false. A
     * valid selection goes through update, which rewrites all the stored settings.
     */
    override suspend fun updateFolderSelection(selection: FolderSelection): Boolean {
        if (!selection.isValid()) return false
        update { it.copy(folderSelection = selection) }
        return true
    }

    /**
     * Only the id key is written, so every other stored value stays as it is. This replaces
     * whatever id ensureDeviceId stored earlier.
     */
    override suspend fun adoptDeviceId(deviceId: String) {
        context.dataStore.edit { prefs -> prefs[KEY_DEVICE_ID] = deviceId }
    }

    override suspend fun adoptDeviceIdWithFolderSelection(
        deviceId: String,
        selection: FolderSelection,
        usbCategorySelection: UsbCategorySelection?,
    ): Boolean {
        // Validation happens before the edit, so a false result means nothing at all was written,
        // including the device id.
        if (!selection.isValid()) return false
        // The id, the folder selection and any category flags are set inside one edit, so they are
        // committed together.
        context.dataStore.edit { prefs ->
            prefs[KEY_DEVICE_ID] = deviceId
            prefs[KEY_FOLDER_SELECTION] = settingsJson.encodeToString(FolderSelection.serializer(), selection)
            // Device id and folder selection are written in one edit; a null USB selection
            // leaves the stored categories untouched.
            usbCategorySelection?.let { category ->
                prefs[KEY_USB_CATEGORY_PHOTOS] = category.photos
                prefs[KEY_USB_CATEGORY_VIDEOS] = category.videos
                prefs[KEY_USB_CATEGORY_DOCUMENTS] = category.documents
                prefs[KEY_USB_CATEGORY_AUDIO] = category.audio
                prefs[KEY_USB_CATEGORY_MESSENGER_MEDIA] = category.messengerMedia
                prefs[KEY_USB_CATEGORIES_CHOSEN] = category.chosen
            }
        }
        return true
    }
}
