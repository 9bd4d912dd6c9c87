package com.brivarix.app.domain

/** Pure policy for surfacing the battery-optimization prompt. */
object BatteryPromptGate {
    /** Show while not whitelisted, unless the [dismissed] flag is set. */
    fun shouldShowGate(batteryIgnoring: Boolean, dismissed: Boolean): Boolean =
        !batteryIgnoring && !dismissed

    /** Persistent banner: show until the app is whitelisted; dismiss never silences it. */
    fun shouldShowBanner(batteryIgnoring: Boolean): Boolean = !batteryIgnoring
}
