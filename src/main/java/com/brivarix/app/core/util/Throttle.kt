/*
 * Gates events so that shouldEmit accepts at most one per minIntervalMs, measured by the
 * injectable clock; reset makes the next call accept again.
 */
package com.brivarix.app.core.util

class Throttle(
    private val minIntervalMs: Long,
    private val nowMs: () -> Long = { System.currentTimeMillis() }
) {
    private var lastEmitMs = Long.MIN_VALUE

    fun shouldEmit(): Boolean {
        val now = nowMs()
        // Long.MIN_VALUE marca "nunca emitido"; a subtração com ele estouraria.
        if (lastEmitMs == Long.MIN_VALUE || now - lastEmitMs >= minIntervalMs) {
            // Only accepted calls move the window. With an interval of 100, calls at 0, 50 and 100
            // give true, false and true.
            lastEmitMs = now
            return true
        }
        return false
    }

    fun reset() {
        lastEmitMs = Long.MIN_VALUE
    }
}
