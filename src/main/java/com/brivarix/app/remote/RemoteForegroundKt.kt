package com.brivarix.app.remote

import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.WorkInfo
import java.util.concurrent.CancellationException

/**
 * Returns true only when promote finished. Any other exception goes to onFailure and yields false,
 * so the caller keeps running in the background.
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

fun CoroutineWorker.stopReasonCompat(): Int {
    // stopReason is read only on API 31 and above; older devices get 0.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        stopReason
    } else {
        0
    }
}

/**
 * Maps a stop reason to a fixed log label; any value not listed here, including new ones, becomes
 * "unknown".
 */
fun stopReasonCode(raw: Int): String {
    return when (raw) {
        WorkInfo.STOP_REASON_NOT_STOPPED -> "not_stopped"
        WorkInfo.STOP_REASON_CANCELLED_BY_APP -> "cancelled_by_app"
        WorkInfo.STOP_REASON_PREEMPT -> "preempt"
        WorkInfo.STOP_REASON_TIMEOUT -> "timeout"
        WorkInfo.STOP_REASON_DEVICE_STATE -> "device_state"
        WorkInfo.STOP_REASON_CONSTRAINT_BATTERY_NOT_LOW -> "constraint_battery_not_low"
        WorkInfo.STOP_REASON_CONSTRAINT_CHARGING -> "constraint_charging"
        WorkInfo.STOP_REASON_CONSTRAINT_CONNECTIVITY -> "constraint_connectivity"
        WorkInfo.STOP_REASON_CONSTRAINT_DEVICE_IDLE -> "constraint_device_idle"
        WorkInfo.STOP_REASON_CONSTRAINT_STORAGE_NOT_LOW -> "constraint_storage_not_low"
        WorkInfo.STOP_REASON_QUOTA -> "quota"
        WorkInfo.STOP_REASON_BACKGROUND_RESTRICTION -> "background_restriction"
        WorkInfo.STOP_REASON_APP_STANDBY -> "app_standby"
        WorkInfo.STOP_REASON_USER -> "user"
        WorkInfo.STOP_REASON_SYSTEM_PROCESSING -> "system_processing"
        WorkInfo.STOP_REASON_ESTIMATED_APP_LAUNCH_TIME_CHANGED -> "estimated_app_launch_time_changed"
        WorkInfo.STOP_REASON_FOREGROUND_SERVICE_TIMEOUT -> "foreground_service_timeout"
        else -> "unknown"
    }
}
