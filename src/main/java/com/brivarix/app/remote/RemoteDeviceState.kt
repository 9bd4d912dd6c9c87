package com.brivarix.app.remote

import com.brivarix.app.core.model.FolderSelection
import com.brivarix.app.core.model.SelectionMode

/**
 * Renders a [SelectionMode] to the small wire vocabulary used by
 * [RemoteDeviceStateReport]: `"all_folders"`, `"selected_folders"`, or
 * `"unconfigured"`.
 */
internal fun scopeCode(mode: SelectionMode): String = when (mode) {
    // The when has no else branch, so adding a SelectionMode entry stops compilation until it gets
    // a wire code here. UNCONFIGURED still yields a non-null scope, unlike a missing selection,
    // which gives null.
    SelectionMode.UNCONFIGURED -> RemoteScopeCodes.UNCONFIGURED
    // The wire code is "all_folders", not a spelling of the enum name, so renaming ALL_PHOTOS does
    // not change what is reported.
    SelectionMode.ALL_PHOTOS -> RemoteScopeCodes.ALL_FOLDERS
    // Only this mode also gets a selected folder count in the report.
    SelectionMode.SELECTED_FOLDERS -> RemoteScopeCodes.SELECTED_FOLDERS
}

/**
 * Build a device-state report from [RemoteDeviceEnvironment] and the current
 * [FolderSelection]. Callers provide [eligibleItemCount] and
 * [discoveredItemCount] separately.
 *
 * The sync scope is null when there is no selection; the selected folder count
 * is only set in SELECTED_FOLDERS mode.
 */
fun buildDeviceStateReport(
    environment: RemoteDeviceEnvironment,
    selection: FolderSelection?,
    eligibleItemCount: Int?,
    discoveredItemCount: Int? = null,
): RemoteDeviceStateReport = RemoteDeviceStateReport(
    storagePermissionGranted = environment.storagePermissionGranted,
    folderScopeMode = selection?.let { scopeCode(it.mode) },
    selectedFolderCount = selection?.takeIf { it.mode == SelectionMode.SELECTED_FOLDERS }?.folders?.size,
    eligibleItemCount = eligibleItemCount,
    discoveredItemCount = discoveredItemCount,
    appVersionName = environment.appVersionName,
    appVersionCode = environment.appVersionCode,
    batteryUnrestricted = environment.batteryUnrestricted,
    notificationsGranted = environment.notificationsGranted,
    batteryLevelPercent = environment.batteryLevelPercent,
    networkType = environment.networkType,
    charging = environment.diagnostics.charging,
    chargeSource = environment.diagnostics.chargeSource,
    batteryStatus = environment.diagnostics.batteryStatus,
    batteryTemperatureCelsius = environment.diagnostics.batteryTemperatureCelsius,
    batteryHealth = environment.diagnostics.batteryHealth,
    screenInteractive = environment.diagnostics.screenInteractive,
    deviceIdle = environment.diagnostics.deviceIdle,
    powerSaveMode = environment.diagnostics.powerSaveMode,
    thermalStatus = environment.diagnostics.thermalStatus,
    networkValidated = environment.diagnostics.networkValidated,
    networkMetered = environment.diagnostics.networkMetered,
    networkCaptivePortal = environment.diagnostics.networkCaptivePortal,
    networkRoaming = environment.diagnostics.networkRoaming,
    networkVpn = environment.diagnostics.networkVpn,
    networkDownstreamKbps = environment.diagnostics.networkDownstreamKbps,
    networkUpstreamKbps = environment.diagnostics.networkUpstreamKbps,
    storageFreeBytes = environment.diagnostics.storageFreeBytes,
    storageTotalBytes = environment.diagnostics.storageTotalBytes,
    nightUploadEligible = environment.diagnostics.nightUploadEligible,
    nightUploadBlockedReasons = environment.diagnostics.nightUploadBlockedReasons,
    lastStopReason = environment.diagnostics.lastStopReason,
    lastStopWorker = environment.diagnostics.lastStopWorker,
    lastStopAtEpochSeconds = environment.diagnostics.lastStopAtEpochSeconds,
    foregroundDeniedError = environment.diagnostics.foregroundDeniedError,
    foregroundDeniedAtEpochSeconds = environment.diagnostics.foregroundDeniedAtEpochSeconds,
    uncleanShutdownWorker = environment.diagnostics.uncleanShutdownWorker,
    uncleanShutdownAtEpochSeconds = environment.diagnostics.uncleanShutdownAtEpochSeconds,
    uncleanShutdownDuringUpdate = environment.diagnostics.uncleanShutdownDuringUpdate,
    watchdogLastRecoveryAtEpochSeconds = environment.diagnostics.watchdogLastRecoveryAtEpochSeconds,
    watchdogRecoveryCount = environment.diagnostics.watchdogRecoveryCount,
)
