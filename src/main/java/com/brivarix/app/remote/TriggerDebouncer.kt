package com.brivarix.app.remote

// The caller supplies the timestamp. Not thread-safe — synchronize externally if multiple threads trigger.
class TriggerDebouncer(private val windowMs: Long) {
    private var lastTriggerAtMs: Long? = null

    // Fires if no trigger has fired in the last [windowMs]; only a firing trigger restarts the window, ignored
    // triggers leave it as is. A clock jump backward reads as an elapsed < windowMs and simply delays the next fire.
    fun shouldTrigger(nowMs: Long): Boolean {
        val last = lastTriggerAtMs
        // An elapsed time of exactly windowMs fires: with windowMs 1000 and a fire at 0, 1000
        // fires but 999 does not.
        val fires = last == null || (nowMs - last) >= windowMs
        if (fires) lastTriggerAtMs = nowMs
        return fires
    }
}
