/*
 * Builds a LicenseCoordinator from build-time config, a new LicenseHttpClient and the app's
 * version name. It falls back to "unknown" when the version name is null or the package lookup
 * throws.
 */
package com.brivarix.app.license

import android.content.Context

object LicenseCoordinatorFactory {
    fun create(
        context: Context,
        identityStore: LicenseIdentityStore,
    ): LicenseCoordinator {
        val appVersion =
            runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
            }.getOrDefault("unknown")

        return LicenseCoordinator(
            config = LicenseConfig.fromBuildConfig(),
            identityStore = identityStore,
            gateway = LicenseHttpClient(),
            appVersion = appVersion,
        )
    }
}
