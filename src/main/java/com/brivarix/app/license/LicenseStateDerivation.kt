/*
 * Works out expiry facts from epoch-second timestamps.
 */
package com.brivarix.app.license

import kotlin.math.ceil

object LicenseStateDerivation {
    fun daysRemaining(expiresAtEpochSeconds: Long?, nowEpochSeconds: Long): Int? {
        expiresAtEpochSeconds ?: return null
        val secondsRemaining = expiresAtEpochSeconds - nowEpochSeconds
        if (secondsRemaining <= 0) return 0
        // Partial days round up: 90,000 seconds left is 1.04 days, so 2.
        return ceil(secondsRemaining / 86_400.0).toInt()
    }

    fun isStillValid(status: LicenseStatus?, nowEpochSeconds: Long): Boolean {
        status ?: return false
        if (!status.enabled) return false
        // A missing expiry is invalid even when enabled.
        val expires = status.expiresAtEpochSeconds ?: return false
        return nowEpochSeconds < expires
    }
}
