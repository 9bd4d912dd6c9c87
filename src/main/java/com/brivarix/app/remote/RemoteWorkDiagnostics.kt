package com.brivarix.app.remote

import android.content.Context
import android.util.Log
import java.io.File
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Registros locais sobre o encerramento dos workers, atualizados atomicamente (tmp + rename):
 *
 *  - **stopReason**: o motivo de parada informado ao worker;
 *  - **falha de foreground**: a promoção para foreground falhou;
 *  - **encerramento sujo**: uma passada iniciou sem que a anterior tivesse encerrado.
 *
 * Guarda só datas, nomes de worker, ids, códigos e a versão do app.
 */
object RemoteWorkDiagnostics {
    private const val TAG = "BrivaRixRemoteWork"
    private const val STOP_FILE_NAME = "remote-work-stop.txt"
    private const val FOREGROUND_FAILURE_FILE_NAME = "remote-foreground-failure.txt"
    private const val UNCLEAN_FILE_NAME = "remote-work-unclean.txt"

    // Tamanho máximo do tipo de erro gravado.
    private const val MAX_ERROR_LENGTH = 64

    private fun inflightFile(context: Context, worker: String) =
        File(context.filesDir, "remote-work-inflight-$worker.txt")

    /** Gravação tmp + rename. Erros são ignorados: diagnóstico nunca derruba o worker. */
    private fun writeAtomic(context: Context, name: String, line: String) {
        runCatching {
            val target = File(context.filesDir, name)
            val tmp = File(context.filesDir, "$name.tmp")
            tmp.writeText(line, Charsets.UTF_8)
            // The target is deleted before the rename. Until the rename completes, readers see no
            // record at all.
            if (target.exists()) target.delete()
            tmp.renameTo(target)
        }
    }

    private fun readParts(context: Context, name: String): List<String>? = runCatching {
        val file = File(context.filesDir, name)
        if (!file.exists()) return@runCatching null
        val text = file.readText(Charsets.UTF_8).trim()
        // A blank file reads as missing. Fields are split on "|", so no stored field may contain
        // that character.
        if (text.isEmpty()) null else text.split("|")
    }.getOrNull()

    private fun epochSecondsOf(iso: String?): Long? = iso?.let {
        runCatching { OffsetDateTime.parse(it).toEpochSecond() }.getOrNull()
    }

    private fun nowIso(): String = OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /** Versão do app instalado; 0 quando não dá para ler. */
    private fun appVersionCodeOf(context: Context): Long = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    }.getOrDefault(0L)

    /**
     * O rastro de encerramento sujo foi deixado por uma versão anterior? `null` quando falta prova:
     * não dá para afirmar que houve atualização entre dois códigos desconhecidos.
     */
    private fun uncleanDuringUpdate(context: Context, gravada: String?): Boolean? {
        // A missing or non-numeric recorded version gives null, not false.
        val anterior = gravada?.trim()?.toLongOrNull() ?: return null
        val atual = appVersionCodeOf(context)
        // Zero on either side means the version was unreadable, so there is no proof either way.
        if (anterior <= 0 || atual <= 0) return null
        return anterior != atual
    }

    /**
     * Abre a marca de passada. Se a marca da passada anterior ainda existe, ela não encerrou:
     * registra o rastro de encerramento sujo antes de gravar a nova marca.
     */
    fun beginPass(context: Context, worker: String, workId: UUID) {
        runCatching {
            val marker = inflightFile(context, worker)
            if (marker.exists()) {
                // The marker holds "startedAt|workId|versionCode". Index 1 is the id of the pass
                // that never ended, index 2 the app version it ran on.
                val anterior = marker.readText(Charsets.UTF_8).trim().split("|")
                val inicioAnterior = anterior.getOrNull(0)
                Log.w(TAG, "passada anterior morreu sem encerrar worker=$worker inicio=$inicioAnterior")
                RemoteBlackBox.log(RemoteBlackBox.EVENTS, "unclean_shutdown_detected",
                    "worker" to worker, "startedAt" to inicioAnterior)
                // Persistir a versão da passada que morreu como segundo sinal: se ela difere da
                // atual, a atualização do APK é causa possível. Não há como provar a causa.
                writeAtomic(
                    context, UNCLEAN_FILE_NAME,
                    listOf(
                        nowIso(), worker,
                        anterior.getOrNull(1).orEmpty(),
                        anterior.getOrNull(2).orEmpty(),
                    ).joinToString("|"),
                )
            }
            // The new marker overwrites the old one. Any exception earlier in this block skips
            // this write.
            marker.writeText(
                listOf(nowIso(), workId.toString(), appVersionCodeOf(context).toString()).joinToString("|"),
                Charsets.UTF_8,
            )
        }
    }

    /** Remove a marca de passada em andamento. */
    fun endPass(context: Context, worker: String) {
        // Only this call clears the marker. A pass that dies before reaching it is reported as
        // unclean by the next beginPass.
        runCatching { inflightFile(context, worker).delete() }
    }

    /** Grava o último stopReason informado ao worker. */
    fun recordStop(context: Context, worker: String, workId: UUID, stopReason: Int) {
        // The layout is time|worker|id|code, and readFacts depends on these positions.
        val line = listOf(
            nowIso(), worker, workId.toString(), stopReasonCode(stopReason),
        ).joinToString("|")
        Log.w(TAG, "worker=$worker id=$workId stopReason=$stopReason")
        writeAtomic(context, STOP_FILE_NAME, line)
    }

    /**
     * Persiste a falha de promoção para foreground como registro local (data, worker, id e tipo do
     * erro — nunca caminhos ou conteúdo).
     */
    fun recordForegroundFailure(context: Context, worker: String, workId: UUID, error: Exception) {
        val line = listOf(
            nowIso(), worker, workId.toString(), error.javaClass.simpleName.take(MAX_ERROR_LENGTH),
        ).joinToString("|")
        Log.w(TAG, "foreground promotion failed; continuing in background worker=$worker id=$workId", error)
        writeAtomic(context, FOREGROUND_FAILURE_FILE_NAME, line)
    }

    /** Lê os registros gravados; entrega só fatos. */
    fun readFacts(context: Context): RemoteWorkStopFacts {
        val stop = readParts(context, STOP_FILE_NAME)
        val fgFailure = readParts(context, FOREGROUND_FAILURE_FILE_NAME)
        val unclean = readParts(context, UNCLEAN_FILE_NAME)
        return RemoteWorkStopFacts(
            lastStopReason = stop?.getOrNull(3)?.takeIf { it in RemoteStopReasonCodes.ALL },
            lastStopWorker = stop?.getOrNull(1)?.takeIf { it.isNotBlank() },
            lastStopAtEpochSeconds = epochSecondsOf(stop?.getOrNull(0)),
            foregroundDeniedError = fgFailure?.getOrNull(3)?.takeIf { it.isNotBlank() }?.take(MAX_ERROR_LENGTH),
            foregroundDeniedAtEpochSeconds = epochSecondsOf(fgFailure?.getOrNull(0)),
            uncleanShutdownWorker = unclean?.getOrNull(1)?.takeIf { it.isNotBlank() },
            uncleanShutdownAtEpochSeconds = epochSecondsOf(unclean?.getOrNull(0)),
            uncleanShutdownDuringUpdate = uncleanDuringUpdate(context, unclean?.getOrNull(3)),
        )
    }
}
