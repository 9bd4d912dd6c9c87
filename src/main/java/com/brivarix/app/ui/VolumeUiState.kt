/*
 * Pairs a detected volume's drive reference with its marker load result.
 */
package com.brivarix.app.ui

import com.brivarix.app.core.model.DriveRef
import com.brivarix.app.data.drive.DriveMarkerResult

data class VolumeUiState(
    val ref: DriveRef,
    val markerResult: DriveMarkerResult,
)
