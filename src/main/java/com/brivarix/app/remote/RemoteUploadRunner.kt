package com.brivarix.app.remote

import java.io.IOException
import java.io.InputStream
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private const val UPLOAD_CONCURRENCY = 4
private const val BATCH_WINDOW = 50
private const val COMPLETE_WINDOW = 10

/**
 * Orquestra a execução de uma sessão: para cada item pendente, open → upload
 * em chunks (com retomada por `308` e refresh de sessão expirada) →
 * confirmação até `STORED`.
 *
 * ## Lote e confirmação
 *
 * Itens processam em janelas de 50:
 *
 * 1. **Antes** da janela, `batchOpenUpload` pré-abre as sessões de todos os
 *    itens frescos dela de uma vez.
 * 2. Os itens rodam em paralelo ([concurrency]).
 * 3. Itens que terminam o envio não são confirmados na hora: viram
 *    `COMPLETING` e seguem para [finishAwaiting], que confirma as pendências
 *    num único `batchCompleteUpload`.
 *
 * `onCheckpoint` e `onItemUpdated` são chamados sob `synchronized(lock)`.
 */
internal class RemoteUploadRunner(
    private val gateway: RemoteGateway,
    private val driveUpload: DriveUploadGateway,
    private val source: RemoteSource,
    private val credential: RemoteCredential,
    private val nowIso: () -> String = { OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) },
    private val isAllowedSessionUri: (String) -> Boolean = RemoteUrlPolicy::isAllowedGoogleSessionUri,
    /** Itens em voo por janela (padrão 4). */
    private val concurrency: Int = UPLOAD_CONCURRENCY,
) {
    /**
     * @param onCheckpoint persistência; chamada antes do open, a cada avanço
     *  de chunk e em cada transição de estado.
     * @param onItemUpdated reflete o estado de cada item processado.
     */
    fun run(
        entries: List<RemoteQueueEntry>,
        isCancelled: () -> Boolean = { false },
        onCheckpoint: (RemoteQueueEntry) -> Unit = {},
        onItemUpdated: (RemoteQueueEntry) -> Unit = {},
    ): List<RemoteQueueEntry> {
        val out = ArrayList<RemoteQueueEntry>(entries.size)
        // Um pool para a sessão toda, desligado na saída do run.
        val pool = Executors.newFixedThreadPool(concurrency.coerceAtLeast(1))
        try {
            var from = 0
            while (from < entries.size) {
                // Janelas de 50 itens.
                val to = minOf(from + BATCH_WINDOW, entries.size)
                RemoteBlackBox.log(RemoteBlackBox.ITEMS, "window_start", "from" to from, "to" to to, "of" to entries.size)
                out += processWindow(
                    window = entries.subList(from, to),
                    isCancelled = isCancelled,
                    onCheckpoint = onCheckpoint,
                    onItemUpdated = onItemUpdated,
                    pool = pool,
                )
                from = to
            }
        } finally {
            pool.shutdown()
        }
        return out
    }

    /**
     * Uma janela do lote: pré-open em lote para as sessões frescas,
     * processamento paralelo, e confirmação unificada dos itens que
     * terminaram o envio via [finishAwaiting]. Retorna os itens na ordem de
     * entrada.
     */
    private fun processWindow(
        window: List<RemoteQueueEntry>,
        isCancelled: () -> Boolean,
        onCheckpoint: (RemoteQueueEntry) -> Unit,
        onItemUpdated: (RemoteQueueEntry) -> Unit,
        pool: ExecutorService,
    ): List<RemoteQueueEntry> {
        val slots = arrayOfNulls<RemoteQueueEntry>(window.size)

        // Pré-open agrupado só para itens frescos (sem uploadId+sessionUri);
        // itens em retomada consultam o Drive direto. Falha do lote não é
        // fatal: cada item cai no open individual do `processOne`.
        val prePlanned: Map<String, BatchOpenOutcome> = run {
            val fresh = window.filter { needsWork(it) && (it.uploadId == null || it.sessionUri == null) }
            if (fresh.isEmpty() || isCancelled()) return@run emptyMap()
            val batchOut = try {
                val r = gateway.batchOpenUpload(credential, fresh.map { uploadItemOf(it) })
                RemoteBlackBox.log(RemoteBlackBox.ITEMS, "batch_open", "fresh" to fresh.size, "outcomes" to r.size)
                r
            } catch (e: RemoteApiException) {
                RemoteBlackBox.logThrowable(RemoteBlackBox.ITEMS, "batch_open_fail", e, "fresh" to fresh.size)
                emptyList()
            }
            // Resultado casado por posição e chaveado pelo sha256 do item.
            fresh.asSequence().mapIndexedNotNull { i, entry ->
                batchOut.getOrNull(i)?.let { entry.sha256 to it }
            }.toMap()
        }

        val lock = Any()
        // Confirmações pendentes da janela: drenadas em lote por `finishAwaiting`
        // ao atingir 10 itens e, no fim da janela, o que sobrar.
        val awaiting = ArrayList<AwaitingComplete>()
        val checkpointSync: (RemoteQueueEntry) -> Unit = { e -> synchronized(lock) { onCheckpoint(e) } }
        val updateSync: (RemoteQueueEntry) -> Unit = { e -> synchronized(lock) { onItemUpdated(e) } }

        val tasks = window.indices.map { i ->
            Callable {
                val entry = window[i]
                if (isCancelled() || !needsWork(entry)) return@Callable slots.set(i, entry)
                val outcome = try {
                    processOne(entry, isCancelled, checkpointSync, prePlanned[entry.sha256])
                } catch (e: IOException) {
                    // Origem sumiu ou ficou ilegível: falha do item, não da
                    // sessão inteira.
                    ItemOutcome.Final(withFailure(entry, uploadItemOf(entry).sourceVanished(e)))
                } catch (e: RemoteApiException) {
                    ItemOutcome.Final(withFailure(entry, e))
                } catch (e: InterruptedException) {
                    throw e
                } catch (t: Exception) {
                    // Erro inesperado não pode abortar a janela inteira: vira
                    // falha deste item.
                    ItemOutcome.Final(withUnexpectedFailure(entry, t))
                }
                when (outcome) {
                    is ItemOutcome.Final -> {
                        updateSync(outcome.entry)
                        slots.set(i, outcome.entry)
                    }
                    is ItemOutcome.NeedsComplete -> {
                        // Checkpoint `COMPLETING` com o uploadId antes de entrar
                        // na fila de confirmação.
                        val completing = outcome.entry.copy(
                            uploadId = outcome.uploadId,
                            state = RemoteItemState.COMPLETING.name,
                            bytesSent = outcome.bytesSentAtComplete,
                            updatedAt = nowIso(),
                        )
                        checkpointSync(completing)
                        updateSync(completing)
                        slots.set(i, completing)
                        synchronized(lock) {
                            awaiting += AwaitingComplete(
                                slot = i,
                                entry = completing,
                                uploadId = outcome.uploadId,
                                bytesSentAtComplete = outcome.bytesSentAtComplete,
                                item = outcome.item,
                            )
                        }
                        // Drena cedo assim que houver 10 confirmações pendentes.
                        drainConfirmations(lock, this, slots, checkpointSync, updateSync, awaiting, COMPLETE_WINDOW)
                    }
                }
                Unit
            }
        }
        // `invokeAll` só retorna com todas as tarefas concluídas; o dreno final
        // manda o que ficou abaixo do limiar.
        val futures = pool.invokeAll(tasks)
        drainConfirmations(lock, this, slots, checkpointSync, updateSync, awaiting, 1)
        futures.forEach { future ->
            try {
                future.get()
            } catch (e: ExecutionException) {
                // As tarefas tratam falhas por item; se algo escapar, relançar
                // o erro de verdade, não o wrapper.
                throw e.cause ?: e
            }
        }
        return List(window.size) { slots[it] ?: window[it] }
    }

    /**
     * Drena `awaiting` num lote só via [finishAwaiting] quando atinge
     * [threshold]. A cópia e a limpeza ocorrem sob o `lock`; a confirmação,
     * fora dele.
     */
    private fun drainConfirmations(
        lock: Any,
        runnerSelf: RemoteUploadRunner,
        slots: Array<RemoteQueueEntry?>,
        onCheckpoint: (RemoteQueueEntry) -> Unit,
        onItemUpdated: (RemoteQueueEntry) -> Unit,
        awaiting: ArrayList<AwaitingComplete>,
        threshold: Int,
    ) {
        val drained = synchronized(lock) {
            if (awaiting.size < threshold) return
            ArrayList(awaiting).also { awaiting.clear() }
        }
        runnerSelf.finishAwaiting(drained, slots, onCheckpoint, onItemUpdated)
    }

    /**
     * Confirma os itens de uma janela num único `batchCompleteUpload`,
     * posição a posição na ordem de entrada:
     *  - `Ok` válido (driveFileId não vazio + verifiedSize igual ao tamanho
     *    local) → `STORED` com driveFileId
     *  - `Failed` ou `Ok` inválido → [withFailure]
     *  - posição ausente ou `NotProcessed` → continua `COMPLETING`
     *  - falha do lote inteiro → [withFailure] para todos
     */
    private fun finishAwaiting(
        awaiting: List<AwaitingComplete>,
        out: Array<RemoteQueueEntry?>,
        onCheckpoint: (RemoteQueueEntry) -> Unit,
        onItemUpdated: (RemoteQueueEntry) -> Unit,
    ) {
        if (awaiting.isEmpty()) return
        val results = try {
            gateway.batchCompleteUpload(credential, awaiting.map { it.uploadId })
        } catch (e: RemoteApiException) {
            awaiting.forEach { w ->
                val failed = withFailure(
                    w.entry.copy(
                        uploadId = w.uploadId,
                        bytesSent = w.bytesSentAtComplete,
                    ),
                    e,
                )
                onCheckpoint(failed)
                onItemUpdated(failed)
                out[w.slot] = failed
            }
            return
        }
        awaiting.forEachIndexed { i, w ->
            val outcome = results.getOrNull(i)
            val final = when (outcome) {
                null, BatchCompleteOutcome.NotProcessed ->
                    // Não processado: mantém `COMPLETING` com o uploadId para a
                    // próxima tentativa, sem contar tentativa do item.
                    w.entry.copy(
                        state = RemoteItemState.COMPLETING.name,
                        uploadId = w.uploadId,
                        bytesSent = w.bytesSentAtComplete,
                        updatedAt = nowIso(),
                    )
                is BatchCompleteOutcome.Failed -> {
                    withFailure(
                        w.entry.copy(
                            uploadId = w.uploadId,
                            bytesSent = w.bytesSentAtComplete,
                        ),
                        outcome.error,
                    )
                }
                is BatchCompleteOutcome.Ok -> {
                    val result = outcome.result
                    if (result.driveFileId.isBlank() || result.verifiedSize != w.item.size) {
                        // Sucesso sem verificação honesta não conta como `STORED`.
                        withFailure(
                            w.entry.copy(
                                uploadId = w.uploadId,
                                bytesSent = w.bytesSentAtComplete,
                            ),
                            RemoteApiException(
                                RemoteFailReason.Unknown("confirmação do servidor inválida (driveFileId vazio ou tamanho divergente)"),
                                "invalid_complete_response",
                            ),
                        )
                    } else {
                        w.entry.copy(
                            uploadId = w.uploadId,
                            sessionUri = null,
                            driveFileId = result.driveFileId,
                            errorMessage = null,
                            bytesSent = w.item.size,
                            state = RemoteItemState.STORED.name,
                            updatedAt = nowIso(),
                        )
                    }
                }
            }
            onCheckpoint(final)
            onItemUpdated(final)
            out[w.slot] = final
        }
    }

    private fun needsWork(entry: RemoteQueueEntry): Boolean =
        entry.state != RemoteItemState.STORED.name && entry.state != RemoteItemState.FAILED_PERMANENT.name

    private fun uploadItemOf(entry: RemoteQueueEntry): RemoteUploadItem =
        RemoteUploadItem(
            entry.src,
            entry.dst,
            entry.sha256,
            entry.size,
            entry.mime,
            entry.mtime,
            entry.takenAt,
            entry.mediaId,
            entry.mediaType,
        )

    /**
     * Abre (ou retoma) e envia um item. Termina em [ItemOutcome.Final] ou em
     * [ItemOutcome.NeedsComplete] quando os bytes já estão no Drive e falta a
     * confirmação do servidor. [preOpened] traz o resultado do pré-open em
     * lote, se houver.
     */
    private fun processOne(
        entry: RemoteQueueEntry,
        isCancelled: () -> Boolean,
        onCheckpoint: (RemoteQueueEntry) -> Unit,
        preOpened: BatchOpenOutcome?,
    ): ItemOutcome {
        val item = uploadItemOf(entry)
        var current = entry
        fun save(transform: RemoteQueueEntry.() -> RemoteQueueEntry) {
            current = current.transform()
            onCheckpoint(current)
        }

        if (isCancelled()) return ItemOutcome.Final(current)

        save { copy(state = RemoteItemState.OPENING.name, updatedAt = nowIso()) }
        val opened = try {
            when (preOpened) {
                is BatchOpenOutcome.Ok -> interpretOpened(preOpened.result)
                is BatchOpenOutcome.Failed -> throw preOpened.error
                null, BatchOpenOutcome.NotProcessed -> openOrResume(entry, item)
            }
        } catch (e: RemoteApiException) {
            return ItemOutcome.Final(withFailure(current, e))
        }
        val uploadId: String
        val bytesAtComplete: Long
        when (opened) {
            is Opened.Duplicate -> {
                // driveFileId vazio num duplicado seria um `STORED` sem prova.
                if (opened.driveFileId.isBlank()) {
                    return ItemOutcome.Final(
                        withFailure(
                            entry,
                            RemoteApiException(
                                RemoteFailReason.Unknown("confirmação de duplicata inválida (driveFileId vazio)"),
                                "invalid_duplicate_response",
                            ),
                        ),
                    )
                }
                save {
                    copy(
                        uploadId = opened.uploadId,
                        sessionUri = null,
                        state = RemoteItemState.STORED.name,
                        bytesSent = entry.size,
                        driveFileId = opened.driveFileId,
                        errorMessage = null,
                        updatedAt = nowIso(),
                    )
                }
                return ItemOutcome.Final(current)
            }
            is Opened.Session -> {
                uploadId = opened.uploadId
                // Checkpoint antes de mover bytes: a retomada acha uploadId +
                // sessionUri + chunkBytes.
                save {
                    copy(
                        uploadId = opened.uploadId,
                        sessionUri = opened.sessionUri,
                        chunkBytes = opened.chunkBytes,
                        bytesSent = opened.bytesSent,
                        state = RemoteItemState.UPLOADING.name,
                        updatedAt = nowIso(),
                    )
                }
                bytesAtComplete = try {
                    // Cada checkpoint do envio também atualiza `current`.
                    uploadRemaining(item, current, isCancelled) { next ->
                        current = next
                        onCheckpoint(next)
                    }
                } catch (interrupted: RemoteUploadInterrupted) {
                    return ItemOutcome.Final(interrupted.checkpoint)
                } catch (e: RemoteApiException) {
                    return ItemOutcome.Final(withFailure(current, e))
                } catch (e: IOException) {
                    return ItemOutcome.Final(withFailure(current, item.sourceVanished(e)))
                }
            }
            is Opened.DriveConfirmedPendingServerSync -> {
                // O Drive já tem todos os bytes, mas o servidor ainda não
                // confirmou este uploadId.
                uploadId = opened.uploadId
                bytesAtComplete = entry.size
                save {
                    copy(
                        uploadId = opened.uploadId,
                        state = RemoteItemState.COMPLETING.name,
                        bytesSent = entry.size,
                        updatedAt = nowIso(),
                    )
                }
            }
        }

        if (isCancelled()) return ItemOutcome.Final(current)
        return ItemOutcome.NeedsComplete(current, uploadId, bytesAtComplete, item)
    }

    /** Resposta do servidor a um open, individual ou por pré-open do lote. */
    @Throws(RemoteApiException::class)
    private fun interpretOpened(result: OpenUploadResult): Opened =
        when (result) {
            is OpenUploadResult.Duplicate -> Opened.Duplicate(result.uploadId, result.driveFileId)
            is OpenUploadResult.Ready -> {
                requireAllowedSessionUri(result.sessionUri)
                Opened.Session(
                    uploadId = result.uploadId,
                    sessionUri = result.sessionUri,
                    chunkBytes = RemoteUploadRunnerDefaults.normalizeChunkBytes(result.chunkBytes),
                    bytesSent = 0,
                )
            }
        }

    @Throws(RemoteApiException::class)
    private fun openOrResume(entry: RemoteQueueEntry, item: RemoteUploadItem): Opened {
        val existingUploadId = entry.uploadId
        val existingSessionUri = entry.sessionUri
        // Retomada: sessão já aberta antes.
        if (existingUploadId != null && existingSessionUri != null) {
            requireAllowedSessionUri(existingSessionUri)
            val chunkBytes = entry.chunkBytes
                ?.let(RemoteUploadRunnerDefaults::normalizeChunkBytes)
                ?: RemoteUploadRunnerDefaults.CHUNK_BYTES
            return when (val status = driveUpload.queryStatus(existingSessionUri, item.size)) {
                is DriveChunkResult.Complete ->
                    Opened.DriveConfirmedPendingServerSync(existingUploadId)
                is DriveChunkResult.Incomplete -> Opened.Session(
                    uploadId = existingUploadId,
                    sessionUri = existingSessionUri,
                    chunkBytes = chunkBytes,
                    bytesSent = status.receivedUpToInclusive + 1,
                )
                DriveChunkResult.NotStarted -> Opened.Session(
                    uploadId = existingUploadId,
                    sessionUri = existingSessionUri,
                    chunkBytes = chunkBytes,
                    bytesSent = 0,
                )
                // Sessão expirada: abrir uma nova pelo servidor e recomeçar do zero.
                DriveChunkResult.SessionExpired -> {
                    RemoteBlackBox.log(RemoteBlackBox.ITEMS, "session_expired_on_resume", "src" to entry.src, "uploadId" to existingUploadId.take(8))
                    val refreshed = gateway.refreshSession(credential, existingUploadId)
                    RemoteBlackBox.log(RemoteBlackBox.ITEMS, "session_refreshed", "src" to entry.src, "uploadId" to refreshed.uploadId.take(8))
                    requireAllowedSessionUri(refreshed.sessionUri)
                    Opened.Session(
                        uploadId = refreshed.uploadId,
                        sessionUri = refreshed.sessionUri,
                        chunkBytes = RemoteUploadRunnerDefaults.normalizeChunkBytes(refreshed.chunkBytes),
                        bytesSent = 0,
                    )
                }
            }
        }

        // Primeira vez: declarar o item ao servidor.
        return interpretOpened(gateway.openUpload(credential, item))
    }

    private sealed interface Opened {
        data class Session(
            val uploadId: String,
            val sessionUri: String,
            val chunkBytes: Int,
            val bytesSent: Long,
        ) : Opened

        data class DriveConfirmedPendingServerSync(
            val uploadId: String,
        ) : Opened

        data class Duplicate(
            val uploadId: String,
            val driveFileId: String,
        ) : Opened
    }

    @Throws(RemoteApiException::class)
    private fun requireAllowedSessionUri(sessionUri: String) {
        // URI fora da allowlist é erro permanente do item, não se retenta.
        if (!isAllowedSessionUri(sessionUri)) {
            throw RemoteApiException(
                RemoteFailReason.InvalidPayload,
                "sessionUri fora da allowlist oficial do Google: host não permitido",
            )
        }
    }

    @Throws(RemoteApiException::class, RemoteUploadInterrupted::class, IOException::class)
    private fun uploadRemaining(
        item: RemoteUploadItem,
        initial: RemoteQueueEntry,
        isCancelled: () -> Boolean,
        onCheckpoint: (RemoteQueueEntry) -> Unit,
    ): Long {
        val uploadId = requireNotNull(initial.uploadId)
        var sessionUri = requireNotNull(initial.sessionUri)
        var chunkBytes = initial.chunkBytes ?: RemoteUploadRunnerDefaults.CHUNK_BYTES
        var bytesSent = initial.bytesSent
        // Último checkpoint gravado; é o que sobe numa interrupção cooperativa.
        var latest = initial

        fun cooperativeChunkBoundary() {
            if (isCancelled()) throw RemoteUploadInterrupted(latest)
        }

        fun save(state: RemoteItemState = RemoteItemState.UPLOADING) {
            latest = latest.copy(
                uploadId = uploadId,
                sessionUri = sessionUri,
                chunkBytes = chunkBytes,
                bytesSent = bytesSent,
                state = state.name,
                updatedAt = nowIso(),
            )
            onCheckpoint(latest)
        }

        // Limite de refreshes de sessão por chamada: passar dele é falha em
        // vez de loop.
        var restarts = 0
        while (true) {
            try {
                cooperativeChunkBoundary()
                return source.open(item).use { raw ->
                    // Retomada: pula os bytes já enviados.
                    if (bytesSent > 0) raw.skipFully(bytesSent)
                    while (bytesSent < item.size) {
                        cooperativeChunkBoundary()
                        val toRead = minOf(chunkBytes.toLong(), item.size - bytesSent).toInt()
                        val bytes = raw.readFully(toRead)
                        if (bytes.size < toRead) {
                            // A origem encolheu desde o planejamento.
                            throw RemoteApiException(
                                RemoteFailReason.InvalidPayload,
                                "origem tem menos bytes que o tamanho declarado no planejamento (mudou desde então)",
                            )
                        }
                        var chunkStart = bytesSent
                        var toSend = bytes
                        var confirmAttempts = MAX_ATTEMPTS_PER_CHUNK
                        while (true) {
                            cooperativeChunkBoundary()
                            if (confirmAttempts <= 0) {
                                throw RemoteApiException(
                                    RemoteFailReason.DriveUnavailable,
                                    "chunk não confirmado após $MAX_ATTEMPTS_PER_CHUNK tentativas",
                                )
                            }
                            when (val result =
                                driveUpload.uploadChunk(sessionUri, toSend, chunkStart, item.size)) {
                                is DriveChunkResult.Incomplete -> {
                                    val sentThrough = chunkStart + toSend.size - 1
                                    // Recibo maior que o enviado é limitado ao
                                    // que saiu de verdade.
                                    val contractStart = minOf(result.receivedUpToInclusive, sentThrough)
                                    if (contractStart < sentThrough) {
                                        // 308 parcial: reenviar só o que falta do chunk.
                                        val nextStart = contractStart + 1
                                        toSend = toSend.copyOfRange(maxOf((nextStart - chunkStart).toInt(), 0), toSend.size)
                                        bytesSent = nextStart
                                        save()
                                        chunkStart = nextStart
                                        confirmAttempts = MAX_ATTEMPTS_PER_CHUNK
                                        continue
                                    }
                                    bytesSent = sentThrough + 1
                                    save()
                                    break
                                }
                                is DriveChunkResult.Complete -> {
                                    bytesSent = item.size
                                    save(state = RemoteItemState.COMPLETING)
                                    return item.size
                                }
                                DriveChunkResult.NotStarted -> {
                                    // Drive não confirmou: reenviar o mesmo chunk
                                    // do mesmo offset.
                                    RemoteBlackBox.log(RemoteBlackBox.ITEMS, "put_not_confirmed", "src" to item.src, "chunkStart" to chunkStart, "attemptsLeft" to confirmAttempts - 1)
                                    confirmAttempts--
                                }
                                DriveChunkResult.SessionExpired -> {
                                    // Sessão expirou no meio: o refresh acontece
                                    // fora do `use`.
                                    throw SessionExpiredRestart()
                                }
                            }
                        }
                    }
                    save(state = RemoteItemState.COMPLETING)
                    bytesSent
                }
            } catch (expired: SessionExpiredRestart) {
                if (restarts++ >= MAX_SESSION_RESTARTS) {
                    throw RemoteApiException(
                        RemoteFailReason.DriveUnavailable,
                        "sessão expirou repetidamente ($restarts vezes) sem conseguir progresso",
                    )
                }
                RemoteBlackBox.log(RemoteBlackBox.ITEMS, "session_expired_mid_upload", "src" to item.src, "uploadId" to uploadId.take(8), "restarts" to restarts)
                val refreshed = gateway.refreshSession(credential, uploadId)
                requireAllowedSessionUri(refreshed.sessionUri)
                sessionUri = refreshed.sessionUri
                chunkBytes = RemoteUploadRunnerDefaults.normalizeChunkBytes(refreshed.chunkBytes)
                // Sessão nova recomeça do zero.
                bytesSent = 0
                save()
            }
        }
    }

    private fun RemoteUploadItem.sourceVanished(cause: IOException): RemoteApiException =
        RemoteApiException(
            RemoteFailReason.InvalidPayload,
            "origem desapareceu ou ficou ilegível antes do envio: $src (${cause.message ?: cause.javaClass.simpleName})",
        )

    private fun withUnexpectedFailure(entry: RemoteQueueEntry, cause: Exception): RemoteQueueEntry =
        withFailure(
            entry,
            RemoteApiException(
                RemoteFailReason.Unknown(cause.javaClass.simpleName),
                "falha inesperada neste item: ${cause.javaClass.simpleName}: ${cause.message}",
            ),
        )

    private fun withFailure(entry: RemoteQueueEntry, error: RemoteApiException): RemoteQueueEntry {
        // Arquivo removido de propósito no remoto: não conta tentativa nem
        // vira falha.
        if (error.reason is RemoteFailReason.RemoteDeletedSuppressed) {
            RemoteBlackBox.log(RemoteBlackBox.ITEMS, "item_suppressed", "src" to entry.src)
            return entry.copy(
                state = RemoteItemState.SUPPRESSED.name,
                errorCode = coarseReasonCode(error.reason),
                errorMessage = error.message,
                updatedAt = nowIso(),
            )
        }
        val permanent = error.reason is RemoteFailReason.InvalidPayload ||
            error.reason is RemoteFailReason.TooLarge ||
            error.reason is RemoteFailReason.DeviceRevoked
        // O contador conta todas as tentativas: transiente que não para de ser
        // transiente vira permanente no teto.
        val attempts = entry.attempts + 1
        val state =
            if (permanent || attempts >= MAX_TRANSIENT_ATTEMPTS) {
                RemoteItemState.FAILED_PERMANENT
            } else {
                RemoteItemState.FAILED_TRANSIENT
            }
        val message = if (!permanent && attempts >= MAX_TRANSIENT_ATTEMPTS) {
            "desistiu após $attempts tentativas transientes: ${error.message}"
        } else {
            error.message
        }
        RemoteBlackBox.log(RemoteBlackBox.ITEMS, "item_failed", "src" to entry.src, "state" to state.name, "attempts" to attempts, "reason" to error.reason::class.simpleName, "code" to coarseReasonCode(error.reason), "msg" to message, "bytesSent" to entry.bytesSent)
        return entry.copy(
            state = state.name,
            attempts = attempts,
            errorMessage = message,
            errorCode = coarseReasonCode(error.reason),
            updatedAt = nowIso(),
        )
    }

    @Throws(IOException::class)
    private fun InputStream.skipFully(bytes: Long) {
        var remaining = bytes
        while (remaining > 0) {
            val skipped = skip(remaining)
            when {
                skipped > 0 -> remaining -= skipped
                read() >= 0 -> remaining--
                else -> return // EOF: o chamador detecta o short-read
            }
        }
    }

    /** Lê até encher `length` bytes; só devolve menos se o stream acabar antes. */
    @Throws(IOException::class)
    private fun InputStream.readFully(length: Int): ByteArray {
        val buffer = ByteArray(length)
        var filled = 0
        while (filled < length) {
            val read = read(buffer, filled, length - filled)
            if (read < 0) return buffer.copyOf(filled)
            filled += read
        }
        return buffer
    }

    /**
     * Resultado de um item: final, ou bytes todos enviados aguardando a
     * confirmação do servidor, que só então grava `driveFileId`/`STORED`.
     */
    private sealed interface ItemOutcome {
        data class Final(val entry: RemoteQueueEntry) : ItemOutcome

        data class NeedsComplete(
            val entry: RemoteQueueEntry,
            val uploadId: String,
            val bytesSentAtComplete: Long,
            val item: RemoteUploadItem,
        ) : ItemOutcome
    }

    /** Confirmação pendente de um item COMPLETING, casada com o slot da janela. */
    private data class AwaitingComplete(
        val slot: Int,
        val entry: RemoteQueueEntry,
        val uploadId: String,
        val bytesSentAtComplete: Long,
        val item: RemoteUploadItem,
    )

    private companion object {
        // Teto de envios de um chunk sem confirmação do Drive.
        const val MAX_ATTEMPTS_PER_CHUNK = 3

        // Limite de refreshes de sessão por chamada de `uploadRemaining`.
        const val MAX_SESSION_RESTARTS = 3

        // Teto de tentativas transientes antes de `FAILED_PERMANENT`.
        const val MAX_TRANSIENT_ATTEMPTS = 8
    }
}
