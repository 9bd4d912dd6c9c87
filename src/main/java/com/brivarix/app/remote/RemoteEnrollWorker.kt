package com.brivarix.app.remote

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brivarix.app.BuildConfig
import com.brivarix.app.data.settings.DataStoreSettingsStore
import com.brivarix.app.data.settings.resolvedDeviceName
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Decode [hex] to a [ByteArray], returning `null` on any error.
 *
 * Rejects:
 * - Empty string
 * - Odd length
 * - Non-hex characters (upper- and lower-case hex digits are both accepted)
 */
internal fun decodeHexOrNull(hex: String): ByteArray? {
    // Each byte needs two digits, so "abc" is rejected.
    if (hex.isEmpty() || hex.length % 2 != 0) return null
    val result = ByteArray(hex.length / 2)
    for (i in result.indices) {
        val hi = Character.digit(hex[i * 2], 16)
        val lo = Character.digit(hex[i * 2 + 1], 16)
        // Character.digit returns -1 for any non-hex character.
        if (hi == -1 || lo == -1) return null
        // Example: "7f" gives 7 shl 4 + 15 = 127. "ff" gives 255, which becomes -1 as a Byte.
        result[i] = ((hi shl 4) + lo).toByte()
    }
    return result
}

/**
 * Decode [hex] and require exactly [expectedByteLength] bytes; returns null on
 * any mismatch.
 */
internal fun decodeFixedHexOrNull(hex: String, expectedByteLength: Int): ByteArray? {
    val bytes = decodeHexOrNull(hex) ?: return null
    // Example: 64 hex characters give 32 bytes.
    return if (bytes.size == expectedByteLength) bytes else null
}

/** The embedded 32-byte bootstrap key the enrollment request is signed with. */
internal const val ENROLL_BOOTSTRAP_KEY_HEX = "8732f99988643890a8b8a5c3334b9d52ffd18a5b80e1b7bb04509acc9bb26017"

/**
 * Enrolls this phone with the remote backup server at the build's enrollment endpoint: on success
 * the device credential is saved, remote backup is enabled, its work scheduled, the photo observer
 * registered and the nightly alarm armed. Every outcome is recorded as the [EnrollmentState]; a
 * passing failure is retried.
 */
class RemoteEnrollWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val endpoint = BuildConfig.REMOTE_ENROLL_URL.trim()
        // Without an endpoint the state stays NOT_ATTEMPTED.
        if (!RemoteUrlPolicy.isValidWordPressEndpoint(endpoint)) return Result.success()
        val bootstrap = decodeFixedHexOrNull(ENROLL_BOOTSTRAP_KEY_HEX, 32) ?: return Result.failure()
        val settings = DataStoreSettingsStore(applicationContext)
        val deviceId = settings.ensureDeviceId()
        val label = settings.settings.first().resolvedDeviceName()
        val outcome = try {
            withContext(Dispatchers.IO) {
                HttpRemoteEnrollGateway().enroll(bootstrap, endpoint, deviceId, label, RootFolderPolicy.ROOT_FOLDER)
            }
        } catch (e: RemoteApiException) {
            RemoteBlackBox.logThrowable(RemoteBlackBox.EVENTS, "enroll_retry", e)
            return Result.retry()
        }
        val remoteSettings = DataStoreRemoteSettingsStore(applicationContext)
        if (outcome is RemoteEnrollOutcome.Enrolled) {
            val secret = decodeFixedHexOrNull(outcome.deviceSecretHex, 32)
            if (secret == null) {
                remoteSettings.setEnrollment(EnrollmentState.UNAVAILABLE)
                return Result.failure()
            }
            AndroidRemoteCredentialStore(applicationContext).save(RemoteCredential(endpoint, deviceId, secret))
            remoteSettings.setEnabled(true)
        }
        remoteSettings.setEnrollment(enrollmentStateFor(outcome))
        if (outcome is RemoteEnrollOutcome.Enrolled) {
            RemoteSyncWorker.schedulePeriodic(applicationContext)
            RemoteHeartbeatWorker.schedulePeriodic(applicationContext)
            RemoteSyncWorker.enqueue(applicationContext)
            RemotePhotoObserver(applicationContext).register()
            RemoteNightlyAlarmScheduler.arm(applicationContext)
        }
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "brivarix-remote-enroll"

        fun enqueue(context: Context) {
            val request = OneTimeWorkRequestBuilder<RemoteEnrollWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
        }
    }
}
