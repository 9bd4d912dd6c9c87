package com.brivarix.app.core.model

import java.io.File

/**
 * A reference to a candidate backup drive.
 */
data class DriveRef(
    val volumeUuid: String,
    val mountPath: File,
    val label: String,
    val freeBytes: Long,
    val totalBytes: Long = freeBytes,
)
