package com.brivarix.app.data.drive

import com.brivarix.app.data.settings.KnownDrive
import com.brivarix.app.data.settings.SettingsStore
import kotlinx.coroutines.flow.first

// Memória de drives conhecidos, consultável por UUID de volume.
class DriveRegistry(private val settingsStore: SettingsStore) {
    // Substitui a entrada do mesmo driveId, preservando as demais.
    suspend fun remember(driveId: String, name: String, volumeUuid: String) {
        settingsStore.update { settings ->
            val others = settings.knownDrives.filterNot { it.driveId == driveId }
            // Keeps one entry per driveId, and the updated entry moves to the end of the list.
            settings.copy(knownDrives = others + KnownDrive(driveId, name, volumeUuid))
        }
    }

    /**
     * Reads a single settings snapshot. If several drives share a volumeUuid, the first listed
     * wins.
     */
    suspend fun findByVolumeUuid(volumeUuid: String): KnownDrive? =
        settingsStore.settings.first().knownDrives.firstOrNull { it.volumeUuid == volumeUuid }
}
