package com.brivarix.app.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Wakes at the nightly alarm: enqueues the upload when the night allows it (inside the window, on
 * charge, on an unmetered network, the screen off where that is required, and a backlog to send),
 * then arms the next alarm.
 */
class RemoteNightlyAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != RemoteNightlyAlarmScheduler.ACTION) return
        val pending = goAsync()
        Thread {
            try {
                val snapshot = RemoteNightlyAlarmScheduler.snapshot(context)
                val decision = shouldEnqueueNightlyUpload(snapshot)
                RemoteBlackBox.log(RemoteBlackBox.EVENTS, "alarm_fired", "enqueue" to decision, "snapshot" to snapshot.toString())
                if (decision) RemoteNightlyAlarmScheduler.enqueueUploadNow(context)
                RemoteNightlyAlarmScheduler.arm(context)
            } finally {
                pending.finish()
            }
        }.start()
    }
}

/** Whether the alarm should start the nightly upload now. */
internal fun shouldEnqueueNightlyUpload(snapshot: NightlyAlarmSnapshot): Boolean =
    snapshot.withinWindow &&
        snapshot.charging &&
        snapshot.unmeteredNetwork &&
        (!snapshot.requiresScreenOff || snapshot.screenInteractive == false) &&
        snapshot.hasPendingWork
