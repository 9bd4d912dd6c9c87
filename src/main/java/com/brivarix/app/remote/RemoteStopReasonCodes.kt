/*
 * Defines fixed string codes that record why a remote job stopped. ALL gathers all 18 constants
 * into one set, so a code can be checked against the known values.
 */
package com.brivarix.app.remote

/**
 * Stop-reason codes used for remote diagnostics.
 */
object RemoteStopReasonCodes {
    /**
     * Each value is the constant's name in lower case, so a recorded string maps straight back to
     * its constant.
     */
    const val NOT_STOPPED: String = "not_stopped"
    const val CANCELLED_BY_APP: String = "cancelled_by_app"
    const val PREEMPT: String = "preempt"
    const val TIMEOUT: String = "timeout"
    const val DEVICE_STATE: String = "device_state"
    const val CONSTRAINT_BATTERY_NOT_LOW: String = "constraint_battery_not_low"
    const val CONSTRAINT_CHARGING: String = "constraint_charging"
    const val CONSTRAINT_CONNECTIVITY: String = "constraint_connectivity"
    const val CONSTRAINT_DEVICE_IDLE: String = "constraint_device_idle"
    const val CONSTRAINT_STORAGE_NOT_LOW: String = "constraint_storage_not_low"
    const val QUOTA: String = "quota"
    const val BACKGROUND_RESTRICTION: String = "background_restriction"
    const val APP_STANDBY: String = "app_standby"
    const val USER: String = "user"
    const val SYSTEM_PROCESSING: String = "system_processing"
    const val ESTIMATED_APP_LAUNCH_TIME_CHANGED: String = "estimated_app_launch_time_changed"
    const val FOREGROUND_SERVICE_TIMEOUT: String = "foreground_service_timeout"
    const val UNKNOWN: String = "unknown"

    /**
     * A new constant must also be added here, or any membership check against ALL rejects it. With
     * 18 distinct values, the set holds 18 entries.
     */
    val ALL: Set<String> = setOf(
        NOT_STOPPED,
        CANCELLED_BY_APP,
        PREEMPT,
        TIMEOUT,
        DEVICE_STATE,
        CONSTRAINT_BATTERY_NOT_LOW,
        CONSTRAINT_CHARGING,
        CONSTRAINT_CONNECTIVITY,
        CONSTRAINT_DEVICE_IDLE,
        CONSTRAINT_STORAGE_NOT_LOW,
        QUOTA,
        BACKGROUND_RESTRICTION,
        APP_STANDBY,
        USER,
        SYSTEM_PROCESSING,
        ESTIMATED_APP_LAUNCH_TIME_CHANGED,
        FOREGROUND_SERVICE_TIMEOUT,
        UNKNOWN,
    )
}
