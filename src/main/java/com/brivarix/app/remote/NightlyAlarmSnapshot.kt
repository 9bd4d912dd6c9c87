package com.brivarix.app.remote

/**
 * Point-in-time system state checked before a nightly alarm run proceeds.
 *
 * ## Fields
 *
 * - [withinWindow]: whether the current time is inside the allowed run window.
 * - [charging]: `true` if the device is plugged in.
 * - [screenInteractive]: `true` if the screen is on, `false` if off, `null` if
 *   the state could not be read.
 * - [unmeteredNetwork]: `true` if the current network is unmetered.
 * - [hasPendingWork]: `true` if the upload queue holds items not yet stored (a backlog to send).
 * - [requiresScreenOff]: whether [screenInteractive] must be `false` for the run
 *   to proceed. Defaults to `true`.
 */
data class NightlyAlarmSnapshot(
    val withinWindow: Boolean,
    val charging: Boolean,
    val screenInteractive: Boolean?,
    val unmeteredNetwork: Boolean,
    val hasPendingWork: Boolean,
    val requiresScreenOff: Boolean = true,
)
