package com.brivarix.app.core.model

// A storage root the user marked. `driveId` is its stable key; `ref` is the
// current resolution of that drive.
data class MarkedDrive(
    val driveId: String,
    val label: String,
    val rootFolder: String,
    val ref: DriveRef,
)
