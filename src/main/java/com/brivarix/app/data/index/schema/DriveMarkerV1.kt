/*
 * Serializable drive marker record, in which every field except driveId, label, createdAt and
 * createdBy has a default.
 */
package com.brivarix.app.data.index.schema

import kotlinx.serialization.Serializable

@Serializable
data class DriveMarkerV1(
    val schema: String = DRIVE_MARKER_SCHEMA,
    val driveId: String,
    val label: String,
    val createdAt: String,
    val createdBy: CreatedByV1,
    val rootFolder: String = "CHUPA CABRA",
    val devices: List<DriveDeviceV1> = emptyList(),
)

/**
 * Default value of the marker's schema field.
 */
const val DRIVE_MARKER_SCHEMA = "brivarix.drive/1"
