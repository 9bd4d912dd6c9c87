/*
 * Sets usbMirroringEnabled to true in the settings store and leaves every other setting unchanged.
 */
package com.brivarix.app.ui

import com.brivarix.app.AppGraph

private suspend fun enableMirroring(graph: AppGraph) {
    graph.settingsStore.update { it.copy(usbMirroringEnabled = true) }
}
