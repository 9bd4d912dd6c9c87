/*
 * License status whose null expiry makes isStillValid return false.
 */
package com.brivarix.app.license

data class LicenseStatus(
    val enabled: Boolean,
    val state: LicenseServerState,
    val message: String,
    val expiresAtEpochSeconds: Long?,
)
