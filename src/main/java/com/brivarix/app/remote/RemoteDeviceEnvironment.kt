package com.brivarix.app.remote

/**
 * Snapshot of the device conditions reported through [RemoteDeviceStateReport].
 *
 *   - [storagePermissionGranted] null until permissions are known.
 *   - [appVersionName] / [appVersionCode] identify this build.
 *   - [batteryUnrestricted] / [notificationsGranted] default to null (unknown)
 *     in callers that don't have those signals.
 *   - [batteryLevelPercent] null when the battery level is unknown.
 *   - [networkType] describes the current network, or null when unknown.
 *   - [diagnostics] carries the connectivity/power/storage health snapshot.
 */
data class RemoteDeviceEnvironment(
    val storagePermissionGranted: Boolean?,
    val appVersionName: String?,
    val appVersionCode: Long?,
    val batteryUnrestricted: Boolean? = null,
    val notificationsGranted: Boolean? = null,
    val batteryLevelPercent: Int? = null,
    val networkType: String? = null,
    val diagnostics: RemoteSystemDiagnostics = RemoteSystemDiagnostics(),
) {
    /**
     * Only the three required fields are passed, so every other field takes its declared default:
     * null for the nullable signals and a default-constructed RemoteSystemDiagnostics.
     */
    companion object {
        /** Environment with every signal unknown. */
        val UNKNOWN: RemoteDeviceEnvironment = RemoteDeviceEnvironment(
            storagePermissionGranted = null,
            appVersionName = null,
            appVersionCode = null,
        )
    }
}
