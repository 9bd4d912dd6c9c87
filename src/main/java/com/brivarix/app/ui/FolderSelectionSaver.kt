package com.brivarix.app.ui

import androidx.compose.runtime.MutableState

import com.brivarix.app.AppGraph
import com.brivarix.app.core.model.FolderSelection

/** Persists an edited selection; if it was saved, mirrors the settings to the drives via
 * [mirrorToAllDrives] and closes the scope editor. */
internal class FolderSelectionSaver(
    private val graph: AppGraph,
    private val selection: FolderSelection,
    private val volumes: MutableState<List<VolumeUiState>>,
    private val editingScope: MutableState<Boolean>,
) {
    suspend fun run() {
        val saved = graph.settingsStore.updateFolderSelection(selection)
        // When updateFolderSelection reports false, nothing is mirrored and the editor stays open.
        if (saved) {
            mirrorToAllDrives(graph, volumes.value)
            // Closed last, so a throw from mirroring leaves the editor open.
            editingScope.value = false
        }
    }
}
