package com.brivarix.app.ui

import com.brivarix.app.AppGraph

/** Sets the homonym conflict flag in the settings, leaving every other field unchanged. */
internal class SettingsFlagUpdater(private val graph: AppGraph) {
    /**
     * Only ever sets the flag to true; nothing here clears it.
     */
    suspend fun run() = graph.settingsStore.update { s ->
        s.copy(homonymConflict = true)
    }
}
