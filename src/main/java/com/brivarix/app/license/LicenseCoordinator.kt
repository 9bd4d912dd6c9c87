/*
 * Wraps a license gateway with a per-install identity store so callers get a license status even
 * when the server cannot be reached. Each network method checks the config first, runs the gateway
 * call on the IO dispatcher, and turns a LicenseApiException into a default value. A successful
 * status fetch is saved through saveConfirmedStatus. A failed one calls markRefreshOutcome(false),
 * which isShowingCachedOffline later reads back as lastRefreshFailed.
 */
package com.brivarix.app.license

import java.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LicenseCoordinator(
    private val config: LicenseConfig,
    private val identityStore: LicenseIdentityStore,
    private val gateway: LicenseGateway,
    private val appVersion: String,
    private val clock: Clock = Clock.systemUTC(),
) {
    suspend fun deviceId(): String = identityStore.ensureInstallUuid()

    suspend fun cachedStatus(): LicenseStatus? =
        identityStore.read().cachedStatus()

    suspend fun isShowingCachedOffline(): Boolean =
        identityStore.read().lastRefreshFailed

    /** Fetches the status; on success, overwrite identity cache; on failure, cached fallback. */
    suspend fun refreshStatus(): LicenseStatus {
        // Unconfigured builds report disabled and OFFLINE without touching the store or the
        // network.
        if (!config.isConfigured) {
            return LicenseStatus(
                enabled = false,
                state = LicenseServerState.OFFLINE,
                message = "",
                expiresAtEpochSeconds = null,
            )
        }
        val id = deviceId()
        return try {
            val result = withContext(Dispatchers.IO) {
                gateway.status(config, id, appVersion)
            }
            identityStore.saveConfirmedStatus(result)
            result
        } catch (e: LicenseApiException) {
            identityStore.markRefreshOutcome(false)
            fallbackStatus()
        }
    }

    /** Background sync; overwrite cache on success, record the failed refresh on error. */
    suspend fun syncStatusCache(): Boolean {
        // When unconfigured, it counts as a successful sync and leaves the cache untouched.
        if (!config.isConfigured) return true
        val id = deviceId()
        return try {
            val result = withContext(Dispatchers.IO) {
                gateway.status(config, id, appVersion)
            }
            identityStore.saveConfirmedStatus(result)
            true
        } catch (e: LicenseApiException) {
            identityStore.markRefreshOutcome(false)
            false
        }
    }

    /** Payment history; empty list on any error. */
    suspend fun payments(): List<PaymentHistoryItem> {
        if (!config.isConfigured) return emptyList()
        val id = deviceId()
        return try {
            withContext(Dispatchers.IO) { gateway.payments(config, id) }
        } catch (e: LicenseApiException) {
            emptyList()
        }
    }

    /** Payment info; null on failure or unconfigured. */
    suspend fun paymentInfo(): PaymentInfo? {
        if (!config.isConfigured) return null
        return try {
            // Unlike the status and payment calls, this one sends no device id.
            withContext(Dispatchers.IO) { gateway.paymentInfo(config) }
        } catch (e: LicenseApiException) {
            null
        }
    }

    private suspend fun fallbackStatus(): LicenseStatus {
        val identity = identityStore.read()
        val cached = identity.cachedStatus()
        val now = clock.instant().epochSecond
        // Checking for null also smart-casts cached, so it can be returned as a non-null status.
        if (LicenseStateDerivation.isStillValid(cached, now) && cached != null) {
            return cached
        }
        // If the cache is missing or no longer valid, only its message is kept and the expiry is
        // dropped.
        return LicenseStatus(
            enabled = false,
            state = LicenseServerState.OFFLINE,
            message = cached?.message ?: "",
            expiresAtEpochSeconds = null,
        )
    }
}
