package com.brivarix.app.remote

import androidx.work.NetworkType

/**
 * Describes the WorkManager scheduling parameters for a nightly trigger.
 *
 * @property uniqueWorkName Unique name of the periodic work.
 * @property requiresCharging Whether the work requires the device to be charging.
 * @property requiresDeviceIdle Whether the work requires the device to be idle.
 * @property networkType Defaults to [NetworkType.UNMETERED].
 */
internal data class NightlyTriggerSpec(
    val uniqueWorkName: String,
    val requiresCharging: Boolean,
    val requiresDeviceIdle: Boolean,
    val networkType: NetworkType = NetworkType.UNMETERED,
)
