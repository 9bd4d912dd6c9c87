/*
 * Marks one drive on the IO dispatcher and keeps two Compose states current: the UUID being marked
 * and the UUID whose marking was denied.
 */
package com.brivarix.app.ui

import androidx.compose.runtime.MutableState
import com.brivarix.app.AppGraph
import com.brivarix.app.service.MarkDriveResult
import com.brivarix.app.service.markDrive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun markVolume(
    graph: AppGraph,
    volume: VolumeUiState,
    markingInProgress: MutableState<String?>,
    markingFailedFor: MutableState<String?>,
) {
    markingInProgress.value = volume.ref.volumeUuid
    // Clears any earlier failure so that only this attempt's outcome shows.
    markingFailedFor.value = null
    val result = withContext(Dispatchers.IO) {
        // Any exception while marking is surfaced as an ordinary denial instead of propagating.
        runCatching { graph.markDrive(volume.ref) }
            .getOrElse { MarkDriveResult.Denied(it.message ?: "Falha ao gravar no drive") }
    }
    // Only a denial records the UUID, so any other result leaves the failure state null.
    if (result is MarkDriveResult.Denied) markingFailedFor.value = volume.ref.volumeUuid
    markingInProgress.value = null
}
