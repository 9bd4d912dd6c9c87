/*
 * Builds one VolumeUiState per removable mounted volume, pairing each drive reference with the
 * marker load result read from its mount path.
 */
package com.brivarix.app.ui

import com.brivarix.app.AppGraph
import com.brivarix.app.data.drive.DriveMarker
import com.brivarix.app.data.drive.FileDriveFs

fun loadRemovableVolumes(graph: AppGraph): List<VolumeUiState> =
    graph.volumeDetector
        .listRemovableMounted()
        .map { ref ->
            VolumeUiState(
                ref = ref,
                markerResult = DriveMarker.loadResult(FileDriveFs(ref.mountPath)),
            )
        }
