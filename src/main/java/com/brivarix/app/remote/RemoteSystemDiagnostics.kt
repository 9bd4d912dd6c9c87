/*
 * Holds one snapshot of power, network, storage and worker-stop diagnostics as an immutable value.
 * It has no logic beyond what a Kotlin data class generates: equals, hashCode, toString, copy and
 * componentN functions.
 */
package com.brivarix.app.remote

/**
 * Every property defaults to null except nightUploadBlockedReasons, which defaults to an empty
 * list, so callers can name only the values they have. A null then means the value was not
 * supplied, and copy can set fields later while keeping the rest.
 */
data class RemoteSystemDiagnostics(
    val charging: Boolean? = null,
    val chargeSource: String? = null,
    val batteryStatus: String? = null,
    val batteryTemperatureCelsius: Double? = null,
    val batteryHealth: String? = null,
    val screenInteractive: Boolean? = null,
    val deviceIdle: Boolean? = null,
    val powerSaveMode: Boolean? = null,
    val thermalStatus: String? = null,
    val networkValidated: Boolean? = null,
    val networkMetered: Boolean? = null,
    val networkCaptivePortal: Boolean? = null,
    val networkRoaming: Boolean? = null,
    val networkVpn: Boolean? = null,
    val networkDownstreamKbps: Int? = null,
    val networkUpstreamKbps: Int? = null,
    val storageFreeBytes: Long? = null,
    val storageTotalBytes: Long? = null,
    val nightUploadEligible: Boolean? = null,
    val nightUploadBlockedReasons: List<String> = emptyList(),
    val lastStopReason: String? = null,
    val lastStopWorker: String? = null,
    val lastStopAtEpochSeconds: Long? = null,
    val foregroundDeniedError: String? = null,
    val foregroundDeniedAtEpochSeconds: Long? = null,
    val uncleanShutdownWorker: String? = null,
    val uncleanShutdownAtEpochSeconds: Long? = null,
    val uncleanShutdownDuringUpdate: Boolean? = null,
    val watchdogLastRecoveryAtEpochSeconds: Long? = null,
    val watchdogRecoveryCount: Long? = null
)
