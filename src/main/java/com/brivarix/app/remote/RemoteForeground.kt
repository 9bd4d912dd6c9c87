package com.brivarix.app.remote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import com.brivarix.app.R
import java.util.UUID
import kotlin.math.abs

object RemoteForeground {
    /**
     * The app cannot change a channel's sound or importance after creation, so changing those
     * needs a new channel id.
     */
    private const val CHANNEL_ID = "brivarix_remote_sync_silent_v2"
    private const val NOTIFICATION_ID_BASE = 2400

    fun info(context: Context, workId: UUID): ForegroundInfo {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.remote_notification_channel),
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = context.getString(R.string.remote_notification_channel_description)
        channel.setSound(null, null)
        channel.enableVibration(false)
        // Runs on every call; for an existing channel id the system only updates the name and
        // description.
        manager.createNotificationChannel(channel)
        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(context.getString(R.string.remote_notification_title))
            .setContentText(context.getString(R.string.remote_notification_body))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .build()
        // Spread concurrent workers over 500 notification ids above the base.
        val notificationId = NOTIFICATION_ID_BASE + (abs(workId.hashCode().toLong()) % 500L).toInt()
        // Widening to Long before abs keeps Int.MIN_VALUE from staying negative, so ids fall in
        // 2400..2899. For example, a hash of -1234 gives 2400 + 234 = 2634. Two work ids can share
        // a notification id.
        return ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }
}
