/*
 * Marker read outcome: the decoded marker, no marker files present, or unusable content.
 */
package com.brivarix.app.data.drive

import com.brivarix.app.data.index.schema.DriveMarkerV1

sealed interface DriveMarkerResult {
    data class Found(val marker: DriveMarkerV1) : DriveMarkerResult
    data object Absent : DriveMarkerResult
    data object Corrupt : DriveMarkerResult
}
