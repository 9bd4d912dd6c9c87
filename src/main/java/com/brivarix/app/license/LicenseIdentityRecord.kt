/*
 * Holds the stored license snapshot and rebuilds a LicenseStatus from it, parsing the state string
 * and turning a missing message into an empty one.
 */
package com.brivarix.app.license

data class LicenseIdentityRecord(
    val installUuid: String?,
    val cachedEnabled: Boolean = false,
    val cachedState: String? = null,
    val cachedMessage: String? = null,
    val cachedExpiresAtEpochSeconds: Long? = null,
    val lastRefreshFailed: Boolean = false,
) {
    fun cachedStatus(): LicenseStatus? {
        // With no stored state nothing has been confirmed yet, so there is no status to return.
        val state = cachedState ?: return null
        return LicenseStatus(
            enabled = cachedEnabled,
            state = LicenseServerState.fromWire(state),
            message = cachedMessage ?: "",
            expiresAtEpochSeconds = cachedExpiresAtEpochSeconds,
        )
    }
}
