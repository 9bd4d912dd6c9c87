package com.brivarix.app.ui

import androidx.compose.runtime.MutableState
import com.brivarix.app.AppGraph
import com.brivarix.app.core.model.UsbCategorySelection

/** Saves the chosen category selection, then mirrors it to all known drives. */
private suspend fun mirrorSelection(
    graph: AppGraph,
    resolvedSelection: UsbCategorySelection,
    volumes: MutableState<List<VolumeUiState>>,
) {
    graph.settingsStore.update { it.copy(usbCategorySelection = resolvedSelection) }
    // Runs after the settings update finishes, using the volume list as it stands now.
    mirrorToAllDrives(graph, volumes.value)
}
