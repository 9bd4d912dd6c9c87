package com.brivarix.app.remote

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import java.time.LocalTime

object RemoteDeviceDiagnosticsCollector {
    fun collect(
        context: Context,
        now: LocalTime = LocalTime.now(),
        watchdogLastRecoveryAtSeconds: Long? = null,
        watchdogRecoveryCount: Long? = null,
    ): RemoteSystemDiagnostics {
        // A null receiver reads the sticky battery broadcast without registering; the intent may
        // be null.
        val batteryIntent =
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val batteryStatus = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val plugged = batteryIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork = connectivityManager?.activeNetwork
        val capabilities =
            activeNetwork?.let { connectivityManager?.getNetworkCapabilities(it) }
        val filesDir = context.filesDir
        // A full battery still counts as charging.
        val charging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
            batteryStatus == BatteryManager.BATTERY_STATUS_FULL
        // Null when PowerManager is unavailable; the night-upload check treats null as
        // interactive.
        val screenInteractive = powerManager?.isInteractive
        val deviceIdleMode = powerManager?.isDeviceIdleMode
        // False when there is no active network or no capabilities.
        val wifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        // This gate turns unknown into false, while the reported field keeps null for unknown.
        val internetValidated = capabilities?.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
        ) == true
        // Window check uses the injected time, so callers can pass a fixed time.
        val withinWindow = RemoteTestMode.withinWindow(now)
        val reasons = nightUploadBlockReasons(
            NightUploadSnapshot(
                withinWindow = withinWindow,
                charging = charging,
                wifi = wifi,
                internetValidated = internetValidated,
                requiresScreenOff = RemoteTestMode.requiresScreenOff,
                screenInteractive = screenInteractive,
            ),
        )
        val work = RemoteWorkDiagnostics.readFacts(context)
        // Temperature arrives in tenths of a degree, so 315 becomes 31.5. Int.MIN_VALUE marks a
        // missing extra and yields null.
        return RemoteSystemDiagnostics(
            charging = charging,
            chargeSource = chargeSourceCode(plugged),
            batteryStatus = batteryStatusCode(batteryStatus),
            batteryTemperatureCelsius = batteryIntent
                ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                ?.takeIf { it != Int.MIN_VALUE }
                ?.let { it / 10.0 },
            batteryHealth = batteryHealthCode(
                batteryIntent?.getIntExtra(BatteryManager.EXTRA_HEALTH, -1) ?: -1,
            ),
            screenInteractive = screenInteractive,
            deviceIdle = deviceIdleMode,
            powerSaveMode = powerManager?.isPowerSaveMode,
            thermalStatus = powerManager?.currentThermalStatus?.let(::thermalStatusCode),
            networkValidated = capabilities?.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            ),
            networkMetered = connectivityManager?.isActiveNetworkMetered,
            networkCaptivePortal = capabilities?.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL,
            ),
            networkRoaming = capabilities?.let {
                // Roaming is reported as the absence of NOT_ROAMING.
                !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
            },
            networkVpn = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
            networkDownstreamKbps = capabilities?.linkDownstreamBandwidthKbps,
            networkUpstreamKbps = capabilities?.linkUpstreamBandwidthKbps,
            storageFreeBytes = filesDir.usableSpace.takeIf { it >= 0L },
            storageTotalBytes = filesDir.totalSpace.takeIf { it >= 0L },
            nightUploadEligible = reasons.isEmpty(),
            nightUploadBlockedReasons = reasons,
            lastStopReason = work.lastStopReason,
            lastStopWorker = work.lastStopWorker,
            lastStopAtEpochSeconds = work.lastStopAtEpochSeconds,
            foregroundDeniedError = work.foregroundDeniedError,
            foregroundDeniedAtEpochSeconds = work.foregroundDeniedAtEpochSeconds,
            uncleanShutdownWorker = work.uncleanShutdownWorker,
            uncleanShutdownAtEpochSeconds = work.uncleanShutdownAtEpochSeconds,
            uncleanShutdownDuringUpdate = work.uncleanShutdownDuringUpdate,
            watchdogLastRecoveryAtEpochSeconds =
                watchdogLastRecoveryAtSeconds?.takeIf { it > 0L },
            watchdogRecoveryCount = watchdogRecoveryCount,
        )
    }

    /**
     * The plugged value is a bit set; the first match wins in this order, so AC plus USB reads
     * "ac".
     */
    private fun chargeSourceCode(value: Int): String = when {
        value and BatteryManager.BATTERY_PLUGGED_AC != 0 -> "ac"
        value and BatteryManager.BATTERY_PLUGGED_USB != 0 -> "usb"
        value and BatteryManager.BATTERY_PLUGGED_WIRELESS != 0 -> "wireless"
        value and BatteryManager.BATTERY_PLUGGED_DOCK != 0 -> "dock"
        else -> "none"
    }

    /**
     * Any unlisted status, including the -1 default for a missing intent, maps to "unknown".
     */
    private fun batteryStatusCode(value: Int): String = when (value) {
        BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
        BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
        BatteryManager.BATTERY_STATUS_FULL -> "full"
        BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "not_charging"
        else -> "unknown"
    }

    /**
     * Missing or unlisted health values, including -1, map to "unknown".
     */
    private fun batteryHealthCode(value: Int): String = when (value) {
        BatteryManager.BATTERY_HEALTH_GOOD -> "good"
        BatteryManager.BATTERY_HEALTH_OVERHEAT -> "overheat"
        BatteryManager.BATTERY_HEALTH_DEAD -> "dead"
        BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "over_voltage"
        BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "failure"
        BatteryManager.BATTERY_HEALTH_COLD -> "cold"
        else -> "unknown"
    }

    /**
     * Values outside the known thermal levels map to "unknown".
     */
    private fun thermalStatusCode(value: Int): String = when (value) {
        PowerManager.THERMAL_STATUS_NONE -> "none"
        PowerManager.THERMAL_STATUS_LIGHT -> "light"
        PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
        PowerManager.THERMAL_STATUS_SEVERE -> "severe"
        PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
        PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
        PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
        else -> "unknown"
    }
}
