package com.brivarix.app.service

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.brivarix.app.BrivaRixApp
import com.brivarix.app.core.model.DriveRef
import com.brivarix.app.data.drive.DriveMarker
import com.brivarix.app.data.drive.DriveMarkerResult
import com.brivarix.app.data.drive.FileDriveFs
import com.brivarix.app.data.drive.VolumeDetector
import com.brivarix.app.data.settings.SettingsStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Ponto de entrada dos eventos de montagem de midia. Resolve o volume montado correspondente ao
 * evento pelo detector injetado, decide o fluxo via AutoBackupGate e, por volume, ou inicia o
 * backup ou emite a notificacao "Configurar pendente".
 *
 * Ate 5 tentativas x 300 ms para o volume aparecer; dedupe por uuid em janela curta.
 */
object MountPreflight {

    private const val TAG = "BrivaRixMount"
    private const val RETRY_ATTEMPTS = 5
    private const val RETRY_DELAY_MS = 300L
    private const val DEDUP_WINDOW_MS = 5_000L

    private val recentlyHandled = ConcurrentHashMap<String, Long>()

    // Events for one mount arrive nearly at once: the dedupe check and handleOne, which records the
    // time, run one event at a time.
    private val handling = Mutex()

    suspend fun onMountEvent(
        context: Context,
        source: MountEventSource,
        target: MountTarget? = null,
    ) {
        // The application context must be BrivaRixApp, or this cast throws.
        val graph = (context.applicationContext as BrivaRixApp).appGraph
        if (target == null) {
            // Sem alvo de dispositivo: trata cada volume removivel montado.
            val roots = awaitAnyRemovable(graph.volumeDetector)
            // One instant is used to check every root. Each handled root then records its own,
            // later time in handleOne.
            val now = SystemClock.elapsedRealtime()
            for (root in roots) handling.withLock {
                if (shouldHandle(recentlyHandled, root.volumeUuid, now)) {
                    handleOne(context, graph.settingsStore, root, source)
                }
            }
            return
        }

        val root = awaitMatchingVolume(graph.volumeDetector, target)
        if (root == null) {
            Log.d(TAG, "source=$source decision=alvo_nao_encontrado_apos_retry")
            return
        }
        handling.withLock {
            if (!shouldHandle(recentlyHandled, root.volumeUuid, SystemClock.elapsedRealtime())) return

            handleOne(context, graph.settingsStore, root, source)
        }
    }

    /**
     * Esquece o volume: permite que um novo evento de montagem reprocesse o mesmo pendrive a
     * partir do zero, em vez de ser bloqueado pela janela de dedupe de 5 s.
     */
    fun clearHandled(volumeUuid: String) {
        recentlyHandled.remove(volumeUuid)
    }

    /**
     * Procura entre os volumes retornados por [VolumeDetector.listRemovableMounted] o primeiro
     * que casa com [target], repetindo a enumeracao inteira entre tentativas.
     */
    private suspend fun awaitMatchingVolume(
        detector: VolumeDetector,
        target: MountTarget,
    ): DriveRef? {
        return retryUntilFound(RETRY_ATTEMPTS, RETRY_DELAY_MS, ::delay) {
            // Each attempt enumerates all the volumes again, because the volume for the event may
            // not be mounted yet.
            withContext(Dispatchers.IO) { detector.listRemovableMounted() }
                .firstOrNull { target.matches(it) }
        }
    }

    /**
     * Fallback sem alvo de dispositivo: retorna todos os volumes removiveis montados, com o mesmo
     * retry do caminho com alvo, ou lista vazia se nenhum aparecer. O chamador deduplica
     * individualmente via shouldHandle().
     */
    private suspend fun awaitAnyRemovable(detector: VolumeDetector): List<DriveRef> {
        return retryUntilFound(RETRY_ATTEMPTS, RETRY_DELAY_MS, ::delay) {
            // An empty list becomes null so the retry keeps polling. It yields an empty list only
            // after every attempt finds nothing.
            withContext(Dispatchers.IO) { detector.listRemovableMounted() }
                .takeIf { it.isNotEmpty() }
        } ?: emptyList()
    }

    // Verdadeiro se o volume nao foi tratado dentro da janela de dedupe.
    internal fun shouldHandle(
        recentlyHandled: Map<String, Long>,
        volumeUuid: String,
        nowElapsedRealtimeMs: Long,
        windowMs: Long = DEDUP_WINDOW_MS,
    ): Boolean {
        val last = recentlyHandled[volumeUuid]
        // A gap exactly equal to the window counts as expired. For example, last = 10_000 and now
        // = 15_000 gives 5_000 >= 5_000, so the volume is handled again. elapsedRealtime is
        // monotonic, so wall-clock changes do not affect the window.
        return last == null || nowElapsedRealtimeMs - last >= windowMs
    }

    private suspend fun handleOne(
        context: Context,
        settingsStore: SettingsStore,
        root: DriveRef,
        source: MountEventSource,
    ) {
        val fs = FileDriveFs(root.mountPath)
        val markerResult =
            try {
                // Leitura bloqueante do marcador: sempre fora da thread principal.
                withContext(Dispatchers.IO) {
                    DriveMarker.loadResult(fs)
                }
            } catch (e: Exception) {
                Log.d(
                    TAG,
                    "source=$source uuid=${root.volumeUuid.take(8)} decision=falha_leitura_marcador",
                )
                return
            }

        val settings = settingsStore.settings.first()
        val decision = AutoBackupGate.decide(
            markerResult,
            settings.folderSelection.mode,
        )
        // The timestamp is recorded only after the marker and settings have been read, so a failed
        // marker read leaves no entry and the next event can retry at once. It is recorded for
        // DoNothing too.
        recentlyHandled[root.volumeUuid] = SystemClock.elapsedRealtime()
        Log.d(TAG, "source=$source uuid=${root.volumeUuid.take(8)} decision=${decision::class.simpleName}")
        when (decision) {
            AutoBackupGate.Decision.StartBackup -> {
                // The cast assumes StartBackup only comes with a Found result. Any other result
                // would throw here.
                val driveId = (markerResult as DriveMarkerResult.Found).marker.driveId
                Log.d(TAG, "source=$source uuid=${root.volumeUuid.take(8)} start=backup")
                startBackupFor(context, root.volumeUuid, driveId)
            }
            AutoBackupGate.Decision.NotifyConfigurePending ->
                SyncNotifications(context).configurePending()
            AutoBackupGate.Decision.DoNothing -> Unit
        }
    }
}

/** Tenta `fetch` até `attempts` vezes, aguardando `delayMs` via `delay` entre as tentativas;
 *  devolve o primeiro valor não nulo, ou null. */
suspend fun <T : Any> retryUntilFound(
    attempts: Int,
    delayMs: Long,
    delay: suspend (Long) -> Unit,
    fetch: suspend () -> T?,
): T? {
    repeat(attempts) { i ->
        val value = fetch()
        if (value != null) return value
        // No delay after the last try: attempts=3, delayMs=500 waits at most 1000 ms. attempts <=
        // 0 returns null without fetching.
        if (i < attempts - 1) delay(delayMs)
    }
    return null
}
