/*
 * Holds one snapshot of device state as a single serializable value with every field nullable or
 * defaulted. It covers storage permission and folder selection, item counts, app version, battery,
 * power, thermal, network and storage readings, night upload eligibility, and records of the last
 * stop, foreground denial, unclean shutdown and watchdog recovery.
 */
package com.brivarix.app.remote

import kotlinx.serialization.Serializable

/**
 * The first eleven properties have no default, so every constructor call must pass them, even as
 * null, and with default decoding settings the input must contain their keys. The rest default to
 * null or an empty blocked-reasons list and may be omitted.
 */
@Serializable
data class RemoteDeviceStateReport(
    val storagePermissionGranted: Boolean?,
    val folderScopeMode: String?,
    val selectedFolderCount: Int?,
    val eligibleItemCount: Int?,
    val discoveredItemCount: Int?,
    val appVersionName: String?,
    val appVersionCode: Long?,
    val batteryUnrestricted: Boolean?,
    val notificationsGranted: Boolean?,
    val batteryLevelPercent: Int?,
    val networkType: String?,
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
