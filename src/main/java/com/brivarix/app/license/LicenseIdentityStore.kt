/*
 * Persists the install id, the last confirmed license status and the last refresh outcome.
 */
package com.brivarix.app.license

interface LicenseIdentityStore {
    suspend fun ensureInstallUuid(): String

    suspend fun read(): LicenseIdentityRecord

    suspend fun saveConfirmedStatus(status: LicenseStatus)

    suspend fun markRefreshOutcome(succeeded: Boolean)
}
