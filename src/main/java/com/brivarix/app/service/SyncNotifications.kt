/*
 * Builds and posts the sync notifications on a single low-importance channel, which the
 * constructor creates before any builder runs. `progress` and `discovery` return a Notification
 * for the caller to show. The other methods post directly, each under its own fixed id, so a
 * repeat call replaces the earlier entry of that kind instead of stacking. Taps are routed to
 * `SyncService` actions or to `MainActivity` through immutable pending intents.
 */
package com.brivarix.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.brivarix.app.R
import com.brivarix.app.core.model.FailReason
import com.brivarix.app.ui.failReasonText

private const val CHANNEL_ID = "brivarix_sync"

class SyncNotifications(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Creating a channel whose id already exists leaves the existing channel in place, so
        // building this class more than once is harmless.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    fun progress(done: Int, total: Int, currentName: String): Notification {
        // The request code and intent are the same on every call, so every progress notification
        // shares one cancel PendingIntent.
        val cancel = PendingIntent.getService(
            context,
            0,
            Intent(context, SyncService::class.java).setAction(SyncService.ACTION_CANCEL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.home_syncing))
            .setContentText("$done/$total — $currentName")
            .setProgress(total.coerceAtLeast(1), done, false)
            .setOngoing(true)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .addAction(0, context.getString(R.string.notify_cancel_action), cancel)
            .build()
    }

    fun updateProgress(done: Int, total: Int, currentName: String) {
        // Reusing PROGRESS_NOTIFICATION_ID replaces the shown progress entry in place, which keeps
        // it matched with a foreground notification posted under that id.
        manager.notify(PROGRESS_NOTIFICATION_ID, progress(done, total, currentName))
    }

    fun summary(copied: Int, aliased: Int, failed: Int) {
        // The counts are inserted as given, and this text is hard-coded rather than taken from
        // string resources.
        val text = "Copiadas: $copied · Já protegidas: $aliased · Falhas: $failed"
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setAutoCancel(true)
            .build()
        manager.notify(SUMMARY_NOTIFICATION_ID, n)
    }

    // Tapping starts the automatic backup for the given volume and Drive.
    fun fallback(volumeUuid: String, driveId: String) {
        // A PendingIntent is matched on action and component with request code 0, and extras are
        // ignored. A second call with another volume therefore overwrites the extras of the first
        // through FLAG_UPDATE_CURRENT, so a tap always uses the latest volume and Drive.
        val pending = PendingIntent.getForegroundService(
            context,
            0,
            Intent(context, SyncService::class.java)
                .setAction(SyncService.ACTION_BACKUP)
                .putExtra(SyncService.EXTRA_VOLUME_UUID, volumeUuid)
                .putExtra(SyncService.EXTRA_DRIVE_ID, driveId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Drive conectado — toque para iniciar o backup")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        manager.notify(FALLBACK_NOTIFICATION_ID, n)
    }

    fun failure(reason: FailReason) {
        // The failure body comes from `failReasonText`; a later failure replaces the one already
        // shown.
        val text = failReasonText(context, reason)
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.notify_failure_title))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setAutoCancel(true)
            .build()
        manager.notify(FAILURE_NOTIFICATION_ID, n)
    }

    /**
     * Posted when configuration is still pending. Tapping opens the app.
     */
    fun configurePending() {
        // The tap carries no action or extras and simply opens MainActivity.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, com.brivarix.app.ui.MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.notify_configure_pending))
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        manager.notify(CONFIGURE_PENDING_NOTIFICATION_ID, n)
    }

    /** Shown while the USB discovery runs in the foreground. */
    fun discovery(): Notification = NotificationCompat.Builder(context, CHANNEL_ID)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(context.getString(R.string.notify_usb_discovery))
        .setSmallIcon(android.R.drawable.stat_sys_upload)
        .build()

    companion object {
        // Only the progress and discovery ids are public, matching the two builders that return a
        // Notification instead of posting it.
        const val PROGRESS_NOTIFICATION_ID = 1001
        private const val SUMMARY_NOTIFICATION_ID = 1002
        private const val FALLBACK_NOTIFICATION_ID = 1003
        private const val CONFIGURE_PENDING_NOTIFICATION_ID = 1004
        private const val FAILURE_NOTIFICATION_ID = 1005
        const val DISCOVERY_NOTIFICATION_ID = 1006
    }
}
