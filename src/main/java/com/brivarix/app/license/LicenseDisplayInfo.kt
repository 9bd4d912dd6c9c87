/*
 * Display model for a license; the expiry and day fields stay null unless a state supplies them.
 */
package com.brivarix.app.license

data class LicenseDisplayInfo(
    val statusKey: LicenseStatusLabel,
    val tone: LicenseDisplayTone,
    val expiresAtEpochSeconds: Long? = null,
    val daysRemaining: Int? = null,
    val isOffline: Boolean = false,
)
