package com.brivarix.app.ui

import androidx.compose.runtime.MutableState

import com.brivarix.app.AppGraph
import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.UsbCategorySelection

/** Persists the folder selection and USB categories in one settings write when the selection is
 * valid, then mirrors the settings to the drives in [volumes]. */
internal class SelectionSaver(
    private val selection: FolderSelection,
    private val graph: AppGraph,
    private val categories: UsbCategorySelection,
    private val volumes: MutableState<List<VolumeUiState>>,
) {
    suspend fun run() {
        // An invalid selection writes nothing, not even the categories, and skips mirroring.
        if (!selection.isValid()) return
        graph.settingsStore.update { s ->
            s.copy(folderSelection = selection, usbCategorySelection = categories)
        }
        // Mirroring starts only after the settings write has returned.
        mirrorToAllDrives(graph, volumes.value)
    }
}
