/*
 * Builds a silent, low-importance notification that lets a WorkManager worker run as a data-sync
 * foreground service. It also provides three independent helpers. One attempts foreground
 * promotion and reports ordinary failures instead of throwing them, one reads the worker's stop
 * reason only where the platform offers it, and one maps WorkManager stop-reason integers to this
 * app's string codes. A caller can pass the result of stopReasonCompat into stopReasonCode to get
 * a loggable code.
 */
package com.brivarix.app.remote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkInfo
import com.brivarix.app.R
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.abs

object RemoteForeground {
    private const val CHANNEL_ID = "brivarix_remote_sync_silent_v2"
    /**
     * This is the lowest notification id used, and ids run from here up to base + 499.
     */
    private const val NOTIFICATION_ID_BASE = 2400

    /**
     * The channel is registered again on every call, before the notification is built. Creating a
     * channel whose id already exists only updates its name and description, so user-changed
     * settings survive repeated calls.
     */
    fun info(context: Context, workId: UUID): ForegroundInfo {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.remote_notification_channel),
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = context.getString(R.string.remote_notification_channel_description)
        // A null sound and disabled vibration keep the channel quiet, on top of IMPORTANCE_LOW and
        // setSilent on the notification.
        channel.setSound(null, null)
        channel.enableVibration(false)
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
        // The hash is widened to Long before abs, so Int.MIN_VALUE gives 2147483648 % 500 = 148
        // and id 2548 instead of a negative id. A hash of -7 gives 7 and id 2407.
        return ForegroundInfo(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }
}

/**
 * Returns true when promote finishes. When promote throws any other Exception, that exception goes
 * to onFailure and the function returns false.
 */
suspend fun tryPromoteRemoteWorkToForeground(
    promote: suspend () -> Unit,
    onFailure: (Exception) -> Unit
): Boolean {
    return try {
        promote()
        true
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        onFailure(failure)
        false
    }
}

/**
 * stopReason is read only on API 31 (S) and above. Earlier releases get 0 without touching the
 * property.
 */
fun CoroutineWorker.stopReasonCompat(): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        stopReason
    } else {
        0
    }
}

/**
 * Any integer not listed here, including 0 from stopReasonCompat if it matches no constant, falls
 * through to UNKNOWN.
 */
fun stopReasonCode(raw: Int): String {
    return when (raw) {
        WorkInfo.STOP_REASON_NOT_STOPPED -> RemoteStopReasonCodes.NOT_STOPPED
        WorkInfo.STOP_REASON_CANCELLED_BY_APP -> RemoteStopReasonCodes.CANCELLED_BY_APP
        WorkInfo.STOP_REASON_PREEMPT -> RemoteStopReasonCodes.PREEMPT
        WorkInfo.STOP_REASON_TIMEOUT -> RemoteStopReasonCodes.TIMEOUT
        WorkInfo.STOP_REASON_DEVICE_STATE -> RemoteStopReasonCodes.DEVICE_STATE
        WorkInfo.STOP_REASON_CONSTRAINT_BATTERY_NOT_LOW -> RemoteStopReasonCodes.CONSTRAINT_BATTERY_NOT_LOW
        WorkInfo.STOP_REASON_CONSTRAINT_CHARGING -> RemoteStopReasonCodes.CONSTRAINT_CHARGING
        WorkInfo.STOP_REASON_CONSTRAINT_CONNECTIVITY -> RemoteStopReasonCodes.CONSTRAINT_CONNECTIVITY
        WorkInfo.STOP_REASON_CONSTRAINT_DEVICE_IDLE -> RemoteStopReasonCodes.CONSTRAINT_DEVICE_IDLE
        WorkInfo.STOP_REASON_CONSTRAINT_STORAGE_NOT_LOW -> RemoteStopReasonCodes.CONSTRAINT_STORAGE_NOT_LOW
        WorkInfo.STOP_REASON_QUOTA -> RemoteStopReasonCodes.QUOTA
        WorkInfo.STOP_REASON_BACKGROUND_RESTRICTION -> RemoteStopReasonCodes.BACKGROUND_RESTRICTION
        WorkInfo.STOP_REASON_APP_STANDBY -> RemoteStopReasonCodes.APP_STANDBY
        WorkInfo.STOP_REASON_USER -> RemoteStopReasonCodes.USER
        WorkInfo.STOP_REASON_SYSTEM_PROCESSING -> RemoteStopReasonCodes.SYSTEM_PROCESSING
        WorkInfo.STOP_REASON_ESTIMATED_APP_LAUNCH_TIME_CHANGED -> RemoteStopReasonCodes.ESTIMATED_APP_LAUNCH_TIME_CHANGED
        WorkInfo.STOP_REASON_FOREGROUND_SERVICE_TIMEOUT -> RemoteStopReasonCodes.FOREGROUND_SERVICE_TIMEOUT
        else -> RemoteStopReasonCodes.UNKNOWN
    }
}
