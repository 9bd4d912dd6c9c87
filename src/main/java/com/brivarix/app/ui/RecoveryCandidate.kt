/*
 * Pairs a drive reference with one device entry from its marker.
 */
package com.brivarix.app.ui

import com.brivarix.app.core.model.DriveRef
import com.brivarix.app.data.index.schema.DriveDeviceV1

data class RecoveryCandidate(
    val ref: DriveRef,
    val device: DriveDeviceV1,
)
