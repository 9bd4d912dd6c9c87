/*
 * Serializable record of one drive, persisted as JSON in the settings.
 */
package com.brivarix.app.data.settings

import kotlinx.serialization.Serializable

@Serializable
data class KnownDrive(
    val driveId: String,
    val label: String,
    val volumeUuid: String,
)
