package com.brivarix.app.remote

import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime

object NightlySchedule {
    /**
     * Start of the preferred window, as an hour of the device's local time. Inclusive.
     */
    const val PREFERRED_WINDOW_START_HOUR: Int = 0

    /**
     * End of the preferred window, as an hour of the device's local time. Exclusive.
     *
     * A run that starts at exactly this hour is outside the window.
     */
    const val PREFERRED_WINDOW_END_HOUR: Int = 8

    /**
     * The hour-of-day targeted by the initial delay of the recurring job.
     */
    const val TARGET_HOUR_FOR_INITIAL_DELAY: Int = 1

    /**
     * Matches only the ISO form LocalDate.toString() gives, such as 2024-01-31; null or any other
     * format counts as not run.
     */
    fun hasAlreadyRunToday(today: LocalDate, lastRunLocalDate: String?): Boolean =
        lastRunLocalDate == today.toString()

    /**
     * Half-open preferred window in the device's local time: inclusive at
     * [start][PREFERRED_WINDOW_START_HOUR], exclusive at [end][PREFERRED_WINDOW_END_HOUR].
     */
    fun isWithinPreferredWindow(now: LocalTime): Boolean =
        now.hour in PREFERRED_WINDOW_START_HOUR until PREFERRED_WINDOW_END_HOUR

    /**
     * Run is returned even outside the preferred window; only the flag reports that.
     */
    internal fun decide(now: ZonedDateTime, lastRunLocalDate: String?): NightlyRunDecision =
        when {
            hasAlreadyRunToday(now.toLocalDate(), lastRunLocalDate) ->
                NightlyRunDecision.AlreadyRanToday
            else -> NightlyRunDecision.Run(
                withinPreferredWindow = isWithinPreferredWindow(now.toLocalTime()),
            )
        }

    /**
     * Milliseconds from [now] until the next occurrence of the target hour
     * ([TARGET_HOUR_FOR_INITIAL_DELAY]); if that moment is not after [now], returns the
     * time until the following day's target.
     */
    fun millisUntilNextPreferredWindowStart(now: ZonedDateTime): Long {
        val todayTarget = now.toLocalDate()
            .atTime(TARGET_HOUR_FOR_INITIAL_DELAY, 0)
            .atZone(now.zone)
        // At exactly 01:00 the target is not after now, so the delay is a full day and never zero.
        // At 00:30 it is 1,800,000 ms.
        val nextTarget = if (todayTarget.isAfter(now)) todayTarget else todayTarget.plusDays(1)
        return Duration.between(now, nextTarget).toMillis()
    }
}
