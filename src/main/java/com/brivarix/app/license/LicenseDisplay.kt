/*
 * Turns an optional license status into what the license screen shows. A null status and the
 * offline, invalid-request and unknown server states all give the neutral unavailable label. Every
 * other state picks its own label and tone. The offline flag is passed through unchanged in every
 * branch.
 */
package com.brivarix.app.license

fun LicenseStatus?.toDisplay(nowEpochSeconds: Long, offline: Boolean): LicenseDisplayInfo {
    if (this == null) {
        return LicenseDisplayInfo(
            statusKey = LicenseStatusLabel.UNAVAILABLE,
            tone = LicenseDisplayTone.NEUTRAL,
            isOffline = offline,
        )
    }
    // This is computed for every non-null status before the branch, but only the trial and active
    // results keep it; expired keeps just the expiry timestamp.
    val daysRemaining = LicenseStateDerivation.daysRemaining(this.expiresAtEpochSeconds, nowEpochSeconds)
    // The when is exhaustive over LicenseServerState with no else branch, so a new enum constant
    // stops compilation until it is mapped here.
    return when (this.state) {
        LicenseServerState.TRIAL -> LicenseDisplayInfo(
            statusKey = LicenseStatusLabel.TRIALING,
            tone = LicenseDisplayTone.SUCCESS,
            expiresAtEpochSeconds = this.expiresAtEpochSeconds,
            daysRemaining = daysRemaining,
            isOffline = offline,
        )
        LicenseServerState.ACTIVE -> LicenseDisplayInfo(
            statusKey = LicenseStatusLabel.ACTIVE,
            tone = LicenseDisplayTone.SUCCESS,
            expiresAtEpochSeconds = this.expiresAtEpochSeconds,
            daysRemaining = daysRemaining,
            isOffline = offline,
        )
        LicenseServerState.EXPIRED -> LicenseDisplayInfo(
            statusKey = LicenseStatusLabel.EXPIRED,
            tone = LicenseDisplayTone.WARNING,
            expiresAtEpochSeconds = this.expiresAtEpochSeconds,
            isOffline = offline,
        )
        // Blocked and not-registered set no expiry or day fields, so both stay at their null
        // defaults.
        LicenseServerState.BLOCKED -> LicenseDisplayInfo(
            statusKey = LicenseStatusLabel.BLOCKED,
            tone = LicenseDisplayTone.ERROR,
            isOffline = offline,
        )
        LicenseServerState.NOT_REGISTERED -> LicenseDisplayInfo(
            statusKey = LicenseStatusLabel.NO_SUBSCRIPTION,
            tone = LicenseDisplayTone.NEUTRAL,
            isOffline = offline,
        )
        LicenseServerState.OFFLINE,
        LicenseServerState.INVALID_REQUEST,
        LicenseServerState.UNKNOWN -> LicenseDisplayInfo(
            statusKey = LicenseStatusLabel.UNAVAILABLE,
            tone = LicenseDisplayTone.NEUTRAL,
            isOffline = offline,
        )
    }
}
