package com.brivarix.app.remote

import java.time.LocalTime
import java.util.concurrent.TimeUnit

/**
 * Test switches for the remote-backup path. While [LAB] is `true`, the time-window and
 * screen-off gates are bypassed and faster cadences apply.
 */
object RemoteTestMode {
    const val ATIVO: Boolean = false

    private const val RETRY_MINUTES_TEST = 5L
    private const val SCAN_MINUTES_TEST = 15L

    private val testParams: Boolean
        get() = LAB

    fun withinWindow(now: LocalTime): Boolean =
        if (testParams) true else NightlySchedule.isWithinPreferredWindow(now)

    /** Fast cadences while testing, the 30-min production defaults otherwise. */
    fun getRetryMinutes(): Long = if (testParams) RETRY_MINUTES_TEST else 30L

    val requiresScreenOff: Boolean
        get() = !testParams

    val scanInterval: Pair<Long, TimeUnit>
        get() = (if (testParams) SCAN_MINUTES_TEST else 30L) to TimeUnit.MINUTES

    /**
     * LAB always returns false, so every gate takes its production branch: the window check
     * applies, screen-off is required, and cadences are 30 minutes.
     */
    val LAB: Boolean
        get() = false
}
