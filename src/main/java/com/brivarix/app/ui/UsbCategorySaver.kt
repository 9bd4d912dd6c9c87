package com.brivarix.app.ui

import androidx.compose.runtime.MutableState

import com.brivarix.app.AppGraph
import com.brivarix.app.core.model.UsbCategorySelection

/** Persists an edited USB category set from the dialog, mirrors the settings to the drives via
 * [mirrorToAllDrives] and closes the dialog. */
internal class UsbCategorySaver(
    private val graph: AppGraph,
    private val selection: UsbCategorySelection,
    private val volumes: MutableState<List<VolumeUiState>>,
    private val editingUsbCategories: MutableState<Boolean>,
) {
    suspend fun run() {
        // Unlike folder selections, categories are written with no validity check and no saved
        // result.
        graph.settingsStore.update { s -> s.copy(usbCategorySelection = selection) }
        mirrorToAllDrives(graph, volumes.value)
        // Reached only after the write and mirroring both return; a throw leaves the dialog open.
        editingUsbCategories.value = false
    }
}
