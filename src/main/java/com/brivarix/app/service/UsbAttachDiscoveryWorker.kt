package com.brivarix.app.service

import android.content.Context
import android.content.pm.ServiceInfo
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.brivarix.app.BrivaRixApp
import kotlinx.coroutines.delay

/**
 * Worker de descoberta agendado ao receber
 * [android.hardware.usb.action.USB_DEVICE_ATTACHED]: consulta periodicamente
 * os volumes removiveis montados e roteia volumes NOVOS ao
 * [MountPreflight.onMountEvent] como USB_DEVICE_ATTACHED.
 *
 * Nao decide backup nenhum: apenas entrega cada volume novo ao guard de montagem.
 */
class UsbAttachDiscoveryWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val appGraph = (applicationContext as BrivaRixApp).appGraph
        // Volumes ja roteados neste ciclo; evita oferecer o mesmo volume a cada poll.
        val seen = mutableSetOf<String>()

        // Polls up to 15 times, 2 s apart: 14 waits, so about 28 s after the broadcast before
        // giving up.
        repeat(MAX_ATTEMPTS) { attempt ->
            if (isStopped) return Result.success()

            // A detector failure counts as no volumes for this poll instead of failing the worker.
            val mounted = runCatching { appGraph.volumeDetector.listRemovableMounted() }
            val uuids = mounted.getOrElse { emptyList() }.map { it.volumeUuid }
            val novos = newVolumeUuids(uuids, seen)
            mounted.getOrElse { emptyList() }
                .filter { it.volumeUuid in novos }
                .forEach { ref ->
                    seen += ref.volumeUuid
                    Log.d(TAG, "attempt=$attempt decision=volume_novo_encontrado")
                    // A routing failure for one volume does not stop the others, and the volume
                    // stays in seen, so it is not offered again.
                    runCatching {
                        MountPreflight.onMountEvent(
                            applicationContext,
                            MountEventSource.USB_DEVICE_ATTACHED,
                            MountTarget(ref.volumeUuid),
                        )
                    }
                }

            // No wait after the last poll, so the worker finishes as soon as polling ends.
            if (attempt < MAX_ATTEMPTS - 1) delay(POLL_INTERVAL_MS)
        }

        if (seen.isEmpty()) {
            Log.d(TAG, "decision=volume_nao_montou tentativas=$MAX_ATTEMPTS")
        }
        // Always success, even if nothing mounted, so WorkManager never retries.
        return Result.success()
    }

    /** Expedited work runs as a foreground service below Android 12, and WorkManager asks for this. */
    override suspend fun getForegroundInfo(): ForegroundInfo = ForegroundInfo(
        SyncNotifications.DISCOVERY_NOTIFICATION_ID,
        SyncNotifications(applicationContext).discovery(),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
    )

    companion object {
        private const val TAG = "BrivaRixUsbAttach"
        const val UNIQUE_WORK_NAME = "brivarix-usb-attach-discovery"
        const val MAX_ATTEMPTS = 15
        const val POLL_INTERVAL_MS = 2_000L

        fun enqueue(context: Context) {
            runCatching {
                // Runs expedited when quota allows, otherwise as regular work.
                val request = OneTimeWorkRequest.Builder(UsbAttachDiscoveryWorker::class.java)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .build()
                // KEEP: while a discovery is pending or running, further attach broadcasts add no
                // new work.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    UNIQUE_WORK_NAME,
                    ExistingWorkPolicy.KEEP,
                    request,
                )
            }.onFailure { error ->
                Log.d(TAG, "decision=falha_ao_agendar erro=${error::class.simpleName}")
            }
        }
    }
}

/** Volumes atuais que ainda nao foram roteados neste ciclo. */
fun newVolumeUuids(currentUuids: List<String>, alreadyRouted: Set<String>): List<String> =
    currentUuids.filter { it !in alreadyRouted }
