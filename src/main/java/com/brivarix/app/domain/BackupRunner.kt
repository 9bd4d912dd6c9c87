/*
 * Copies the planned media files into this device's folder on the drive, hashing each file as it
 * streams. run first folds any journal left by an interrupted run into the index, then appends
 * RUN_START and hands each item to copyOne. copyOne returns an ItemOutcome, and run turns that
 * outcome into counters and updates of the byDst and bySha maps. Each return after RUN_START saves
 * the index rebuilt from byDst through persistFinalIndex and reports the terminal RunState to
 * onState.
 */
package com.brivarix.app.domain

import com.brivarix.app.core.hash.Sha256
import com.brivarix.app.core.model.BackupPlan
import com.brivarix.app.core.model.FailReason
import com.brivarix.app.core.model.MediaCandidate
import com.brivarix.app.core.model.MediaOpener
import com.brivarix.app.core.model.MediaType
import com.brivarix.app.core.model.RunState
import com.brivarix.app.core.util.FsNames
import com.brivarix.app.core.util.Throttle
import com.brivarix.app.data.drive.DriveFs
import com.brivarix.app.data.index.IndexStore
import com.brivarix.app.data.index.JournalStore
import com.brivarix.app.data.index.schema.IndexEntryV1
import com.brivarix.app.data.index.schema.IndexV1
import com.brivarix.app.data.index.schema.JournalLine
import com.brivarix.app.data.index.schema.JournalOp
import com.brivarix.app.data.index.schema.withCounts
import com.brivarix.app.data.media.BoundedContentReader
import com.brivarix.app.data.media.SensitiveCsvGuard

import java.io.IOException
import java.io.InputStream
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/** "CHUPA CABRA" — the root drive folder backups live in. */
private const val ROOT_FOLDER = "CHUPA CABRA"

/** A path is letter + separator ("F:\") before any subfolder. */
private const val PATH_LETTER_AND_ROOT = 3

/** Headroom (64 MiB) kept free beyond the copy itself. */
private const val FREE_SPACE_MARGIN_BYTES = 64L * 1024 * 1024

/**
 * Loop de cópia com gravação transacional (.part → rename).
 * Ordem:
 * 1) copyAndHash → 2) verify → 3) rename (.part→destino) → 4) journal "add" → 5) index.
 * Um journal pendente de um run interrompido é compactado no índice no início do próximo run ([JournalCompactor]).
 */
class BackupRunner(
    private val fs: DriveFs,
    private val photoOpener: MediaOpener,
    private val folderName: String,
    private val appVersion: String,
    private val verifyAfterCopy: Boolean = true,
    private val nowIso: () -> String = { OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) },
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    // Absolute drive paths are this prefix plus an index dst, which stays relative. With
    // folderName "Phone", an entry with dst "a/b.jpg" lives at "CHUPA CABRA/Phone/a/b.jpg".
    private val driveFolderPrefix = "$ROOT_FOLDER/$folderName/"

    // copyOne returns one of these per item. OutOfSpace, DriveFailure and WriteAccessDenied make
    // run save the index and stop. Every other outcome only updates the counters and maps, and the
    // loop moves on to the next item.
    private sealed interface ItemOutcome {
        data class Copied(val entry: IndexEntryV1) : ItemOutcome
        data class Aliased(val target: IndexEntryV1) : ItemOutcome
        data class AdoptedExisting(val entry: IndexEntryV1) : ItemOutcome
        data class MetadataRefreshed(val entry: IndexEntryV1) : ItemOutcome
        data class FailedRead(val message: String) : ItemOutcome
        data class FailedVerify(val message: String) : ItemOutcome
        data object OutOfSpace : ItemOutcome
        data object DriveFailure : ItemOutcome
        data object WriteAccessDenied : ItemOutcome
        data object SkippedIdempotent : ItemOutcome
        data object ExcludedSensitiveCsv : ItemOutcome
    }

    // Returns the terminal RunState and also passes it to onState. deviceId selects the journal
    // that is read, appended to and deleted. indexBefore is the base that any pending journal is
    // compacted onto.
    fun run(
        deviceId: String,
        plan: BackupPlan,
        indexBefore: IndexV1,
        isCancelled: () -> Boolean = { false },
        onState: (RunState) -> Unit = {},
    ): RunState {
        // Lines found here mean an earlier run stopped before persistFinalIndex deleted the
        // journal.
        val pendingJournal = JournalStore.readAll(fs, deviceId)
        val recoveredIndex = recoverPendingJournal(deviceId, indexBefore, pendingJournal)
        // byDst is the working index: outcomes write into it, and persistFinalIndex rebuilds the
        // file list from its values, so entries sharing a dst collapse to the last one. bySha
        // likewise keeps the last entry per hash.
        val byDst = recoveredIndex.files.associateByTo(HashMap()) { it.dst }
        // Índice por SHA-256 para reaproveitar conteúdo já presente no Drive sob outro caminho.
        val bySha = recoveredIndex.files.associateByTo(HashMap()) { it.sha256 }

        // Nada a copiar e nada pendente no journal: encerra sem checar espaço livre.
        if (plan.toCopy.isEmpty() && pendingJournal.isEmpty()) {
            // Returns before RUN_START, so this path writes no journal line and does not save the
            // index.
            return onState.terminal(RunState.Finished(0, 0, 0, 0, 0L))
        }

        JournalStore.append(
            fs,
            deviceId,
            JournalLine(
                op = JournalOp.RUN_START,
                at = nowIso(),
                appVersion = appVersion,
                planned = plan.toCopy.size,
            ),
        )

        var copied = 0
        var aliased = 0
        var failed = 0
        var reused = 0
        // Gains one per Copied item of a type, so its values are file counts. Byte sums per type
        // live in bytesSizeByType, which adopted files also feed.
        val bytesByType = mutableMapOf<MediaType, Int>()
        val bytesSizeByType = mutableMapOf<MediaType, Long>()
        // Holds the bytes of Copied items only. Adopted, aliased and refreshed items add nothing,
        // so bytesDone can finish below totalBytes when some planned files were already on the
        // drive.
        var bytesDoneFiles = 0L
        val totalBytes = plan.totalBytesToCopy
        // Limitam a frequência das emissões de Copying.
        val stateThrottle = Throttle(STATE_EMIT_INTERVAL_MS, nowMs)
        val progressThrottle = Throttle(PROGRESS_EMIT_INTERVAL_MS, nowMs)

        // Each item is carried through its journal line and its map update before the next item
        // starts, so an early return leaves byDst matching what the journal recorded.
        plan.toCopy.forEachIndexed { itemIndex, item ->
            if (isCancelled()) {
                // Cancellation is checked only between items. The index is saved and the journal
                // deleted, but no RUN_END line is appended.
                persistFinalIndex(deviceId, recoveredIndex, byDst)
                return onState.terminal(RunState.Cancelled)
            }
            // The check adds 64 MiB of headroom to the item's size. A 100 MiB file needs at least
            // 164 MiB free; otherwise the run stops as DriveFull before any .part is written.
            if (fs.freeBytes() < item.sizeBytes + FREE_SPACE_MARGIN_BYTES) {
                persistFinalIndex(deviceId, recoveredIndex, byDst)
                return onState.terminal(RunState.Failed(FailReason.DriveFull))
            }
            // done is 1-based and counts the item now starting. For the first of ten items the
            // listener sees 1 of 10, with bytesDone still at the total of earlier copies.
            onState(
                RunState.Copying(
                    done = itemIndex + 1,
                    total = plan.toCopy.size,
                    bytesDone = bytesDoneFiles,
                    bytesTotal = totalBytes,
                    currentName = item.srcRelPath,
                    perCategoryBytesProtected = bytesSizeByType.toMap(),
                ),
            )
            val outcome = copyOne(
                deviceId = deviceId,
                item = item,
                byDst = byDst,
                bySha = bySha,
                timestamp = nowIso(),
                onBytesProgress = { done ->
                    if (progressThrottle.shouldEmit()) {
                        // bytesDone is the bytes of earlier Copied items plus the in-file count.
                        // For example, 40 MB done before plus 3 MB of this file reports 43 MB.
                        onState(
                            RunState.Copying(
                                done = itemIndex + 1,
                                total = plan.toCopy.size,
                                bytesDone = bytesDoneFiles + done,
                                bytesTotal = totalBytes,
                                currentName = item.srcRelPath,
                                perCategoryBytesProtected = bytesSizeByType.toMap(),
                            ),
                        )
                    }
                },
                onVerifying = {
                    onState(
                        RunState.Verifying(
                            done = itemIndex + 1,
                            total = plan.toCopy.size,
                            currentName = item.srcRelPath,
                        ),
                    )
                },
            )
            when (outcome) {
                is ItemOutcome.Copied -> {
                    copied++
                    bytesByType[item.mediaType] = (bytesByType[item.mediaType] ?: 0) + 1
                    bytesSizeByType[item.mediaType] = (bytesSizeByType[item.mediaType] ?: 0L) + item.sizeBytes
                    bytesDoneFiles += item.sizeBytes
                    // Writing into both maps lets later items in the same run see this copy. A
                    // later file with the same content becomes an alias, and a later item aiming
                    // at this dst finds its hash without rereading it.
                    byDst[outcome.entry.dst] = outcome.entry
                    bySha[outcome.entry.sha256] = outcome.entry
                }
                is ItemOutcome.Aliased -> {
                    // The counter rises even when the path was already an alias. The entry is
                    // replaced only when its alias list actually grows.
                    aliased++
                    if (item.srcRelPath !in outcome.target.aliases) {
                        // Storing the extended entry in both maps makes persistFinalIndex save the
                        // alias, which BackupPlanner's alias rule can match on later runs.
                        val updated = outcome.target.copy(aliases = outcome.target.aliases + item.srcRelPath)
                        byDst[updated.dst] = updated
                        bySha[updated.sha256] = updated
                    }
                }
                is ItemOutcome.MetadataRefreshed -> {
                    reused++
                    byDst[outcome.entry.dst] = outcome.entry
                    bySha[outcome.entry.sha256] = outcome.entry
                }
                is ItemOutcome.AdoptedExisting -> {
                    // Adopted files count toward the per-type protected bytes but not toward
                    // bytesDoneFiles, since nothing was written.
                    reused++
                    bytesSizeByType[item.mediaType] = (bytesSizeByType[item.mediaType] ?: 0L) + item.sizeBytes
                    byDst[outcome.entry.dst] = outcome.entry
                    bySha[outcome.entry.sha256] = outcome.entry
                }
                is ItemOutcome.SkippedIdempotent -> reused++
                is ItemOutcome.ExcludedSensitiveCsv -> reused++
                is ItemOutcome.FailedRead, is ItemOutcome.FailedVerify -> failed++
                is ItemOutcome.OutOfSpace -> {
                    // The index is saved before reporting, so entries journaled so far survive
                    // this early stop.
                    persistFinalIndex(deviceId, recoveredIndex, byDst)
                    return onState.terminal(RunState.Failed(FailReason.DriveFull))
                }
                is ItemOutcome.DriveFailure -> {
                    persistFinalIndex(deviceId, recoveredIndex, byDst)
                    return onState.terminal(RunState.Failed(FailReason.DriveDisconnected))
                }
                is ItemOutcome.WriteAccessDenied -> {
                    persistFinalIndex(deviceId, recoveredIndex, byDst)
                    return onState.terminal(RunState.Failed(FailReason.WriteDenied))
                }
            }
            // The last item always emits, so even a throttled run shows done equal to total before
            // Finished.
            if (stateThrottle.shouldEmit() || itemIndex == plan.toCopy.lastIndex) {
                onState(
                    RunState.Copying(
                        done = itemIndex + 1,
                        total = plan.toCopy.size,
                        bytesDone = bytesDoneFiles,
                        bytesTotal = totalBytes,
                        currentName = item.srcRelPath,
                        perCategoryBytesProtected = bytesSizeByType.toMap(),
                    ),
                )
            }
        }

        // RUN_END is appended only when the loop completes, and its counts leave out reused items.
        JournalStore.append(
            fs,
            deviceId,
            JournalLine(
                op = JournalOp.RUN_END,
                at = nowIso(),
                copied = copied,
                aliased = aliased,
                failed = failed,
            ),
        )
        persistFinalIndex(deviceId, recoveredIndex, byDst)
        return onState.terminal(
            RunState.Finished(copied, aliased, reused, failed, bytesDoneFiles, bytesByType, bytesSizeByType),
        )
    }

    // Lets each return both notify the listener and hand back the same state in one expression.
    private fun ((RunState) -> Unit).terminal(state: RunState): RunState {
        this(state)
        return state
    }

    private fun persistFinalIndex(
        deviceId: String,
        recovered: IndexV1,
        byDst: Map<String, IndexEntryV1>,
    ) {
        // files is replaced wholesale by byDst's values, so byDst must hold every entry to keep,
        // including the recovered ones it was seeded with. withCounts runs after that replacement.
        val finalIndex = recovered
            .copy(
                deviceId = deviceId,
                folderName = folderName,
                generatedAt = nowIso(),
                appVersion = appVersion,
                files = byDst.values.toList(),
            )
            .withCounts()
        // Failures are swallowed so the terminal state is still reported. The delete runs only
        // after save returns, so if saving throws, the journal stays and the next run's
        // recoverPendingJournal picks it up.
        runCatching {
            IndexStore.save(fs, finalIndex)
            JournalStore.delete(fs, deviceId)
        }
    }

    // Unlike persistFinalIndex, errors here are not caught; they propagate out of run before
    // RUN_START is written.
    private fun recoverPendingJournal(
        deviceId: String,
        indexBefore: IndexV1,
        pending: List<JournalLine>,
    ): IndexV1 {
        if (pending.isEmpty()) return indexBefore
        val compacted = JournalCompactor.compact(indexBefore, pending)
        // Persiste o índice recuperado antes de remover o journal.
        IndexStore.save(fs, compacted)
        // The journal is deleted only after the save succeeds, so a crash between the two leaves
        // the journal in place for the next run.
        JournalStore.delete(fs, deviceId)
        return compacted
    }

    /** Subclasse marcadora de IOException para distinguir falha de leitura da origem. */
    private class SourceReadException(cause: IOException) : IOException(cause)

    /**
     * Envolve o InputStream de origem convertendo falhas de leitura em [SourceReadException].
     * Necessário porque [Sha256.copyAndHash] propaga [IOException] tanto da entrada
     * (origem) quanto da saída (Drive): sem isso, uma falha da origem seria
     * classificada como [ItemOutcome.DriveFailure] e encerraria o laço, em vez de
     * um skip por arquivo.
     * `close()` não é envolvido: uma falha ao fechar a origem segue como IOException comum.
     */
    private class SourceTrackingInputStream(private val delegate: InputStream) : InputStream() {
        override fun read(): Int = wrap { delegate.read() }

        override fun read(b: ByteArray): Int = wrap { delegate.read(b) }

        override fun read(b: ByteArray, off: Int, len: Int): Int = wrap { delegate.read(b, off, len) }

        override fun close(): Unit = delegate.close()

        private inline fun <T> wrap(block: () -> T): T =
            try {
                block()
            } catch (e: IOException) {
                throw SourceReadException(e)
            }
    }

    // Lowercases each message in the cause chain before matching, so a nested cause reading 'open
    // failed: EACCES (Permission denied)' matches. A throwable without a message counts as no
    // match.
    private fun isWriteAccessDenied(e: IOException): Boolean {
        // Percorre a cadeia de causas procurando mensagens de permissão negada.
        return generateSequence<Throwable>(e) { it.cause }.any { t ->
            val msg = t.message?.lowercase() ?: return@any false
            msg.contains("permission denied") ||
                msg.contains("eacces") ||
                msg.contains("eperm") ||
                msg.contains("acesso negado")
        }
    }

    // Steps run in this order: sensitive-CSV check, destination path, open source, stream into
    // .part while hashing, size check, reuse by hash, destination collision, optional verify,
    // rename, then ADD. Every failure after the .part may exist deletes the .part first.
    private fun copyOne(
        deviceId: String,
        item: MediaCandidate,
        byDst: Map<String, IndexEntryV1>,
        bySha: Map<String, IndexEntryV1>,
        timestamp: String,
        onBytesProgress: (Long) -> Unit = {},
        onVerifying: () -> Unit = {},
    ): ItemOutcome {
        val fileName = item.srcRelPath.substringAfterLast('/')
        // The MAX_HEADER_PREFIX_BYTES prefix reader is passed as a lambda to the guard. Excluded
        // files write no journal line and count as reused.
        if (SensitiveCsvGuard.isSensitiveCsv(fileName) { BoundedContentReader.readPrefix(photoOpener, item, SensitiveCsvGuard.MAX_HEADER_PREFIX_BYTES) }) {
            // Checked before any path work or .part write, so an excluded file leaves nothing on
            // the drive.
            return ItemOutcome.ExcludedSensitiveCsv
        }

        // The tag is derived only from the source path, so a given path gets the same tag on every
        // run.
        val pathTag = pathTag(item.srcRelPath)
        // A path that cannot be made short enough surfaces here as an IllegalStateException. It
        // becomes a FAIL line with reason PATH_TOO_LONG, is counted in failed, and the run
        // continues.
        val dstRel = try {
            FsNames.truncateRelPathIfNeeded(
                relPath = FsNames.sanitizeAndTruncateRelPath(item.srcRelPath, pathTag),
                tag = pathTag,
                pathPrefixLength = pathPrefixLength(),
            )
        } catch (e: IllegalStateException) {
            appendFail(deviceId, item, "PATH_TOO_LONG", timestamp)
            return ItemOutcome.FailedVerify(e.message ?: "PATH_TOO_LONG")
        }
        val dstAbs = driveFolderPrefix + dstRel
        // Content is written under the .brivarix-part name and renamed only after the size check
        // and the optional verify. The final name therefore appears only for a complete file.
        val partPath = "$dstAbs.brivarix-part"

        // An unopenable source skips only this item. Nothing has been written yet, so there is no
        // .part to remove.
        val source = try {
            photoOpener.open(item)
        } catch (e: IOException) {
            appendFail(deviceId, item, "READ_ERROR", timestamp)
            return ItemOutcome.FailedRead(e.message ?: "READ_ERROR")
        }

        // use closes the drive stream before the source. The result carries the streamed byte
        // count and its SHA-256.
        val hashResult = try {
            source.use { stream ->
                fs.openOut(partPath).use { out ->
                    // Envolve a origem para que o catch discrimine origem × Drive (ver
                    // SourceTrackingInputStream).
                    Sha256.copyAndHash(SourceTrackingInputStream(stream), out, onBytesProgress)
                }
            }
        } catch (e: SourceReadException) {
            // Leitura da ORIGEM falhou: remove o .part e faz skip do arquivo, sem encerrar o laço.
            runCatching { if (fs.exists(partPath)) fs.delete(partPath) }
            appendFail(deviceId, item, "READ_ERROR", timestamp)
            return ItemOutcome.FailedRead(e.cause?.message ?: "READ_ERROR")
        } catch (e: IOException) {
            // Falha escrevendo no DRIVE: classifica permissão negada como WRITE_DENIED, senão
            // distingue drive cheio (<64 MiB) de falha transitória/desconexão.
            runCatching { if (fs.exists(partPath)) fs.delete(partPath) }
            // Drive-side write failures get no FAIL line. If freeBytes itself throws,
            // Long.MAX_VALUE is used, so the failure is classed as DriveFailure rather than
            // OutOfSpace.
            return when {
                isWriteAccessDenied(e) -> ItemOutcome.WriteAccessDenied
                (runCatching { fs.freeBytes() }.getOrDefault(Long.MAX_VALUE)) < FREE_SPACE_MARGIN_BYTES -> ItemOutcome.OutOfSpace
                else -> ItemOutcome.DriveFailure
            }
        }
        // A byte count that differs from the scanned size means the source changed or was cut
        // short. For example, 5000000 bytes read for a file planned at 5100000 fails the item, and
        // the run goes on.
        if (hashResult.bytes != item.sizeBytes) {
            runCatching { if (fs.exists(partPath)) fs.delete(partPath) }
            appendFail(deviceId, item, "SOURCE_CHANGED_DURING_COPY", timestamp)
            return ItemOutcome.FailedVerify("SOURCE_CHANGED_DURING_COPY")
        }
        val sha = hashResult.sha256

        // A same-hash index entry counts only while its file is still on the drive under this
        // folder. A stale entry falls through to a normal copy.
        val crossDeviceEntry = bySha[sha]?.let { found ->
            if (fs.exists(driveFolderPrefix + found.dst)) found else null
        }
        if (crossDeviceEntry != null) {
            runCatching { fs.delete(partPath) }
            // Same source path and same content means only the metadata changed. The ADD line
            // carries the new mtime and takenAt and keeps the existing dst.
            if (crossDeviceEntry.src == item.srcRelPath) {
                val entry = crossDeviceEntry.copy(mtime = item.mtimeMs, takenAt = item.takenAtMs)
                JournalStore.append(
                    fs, deviceId,
                    JournalLine(
                        op = JournalOp.ADD,
                        at = timestamp,
                        src = entry.src,
                        dst = entry.dst,
                        sha256 = entry.sha256,
                        size = entry.size,
                        mtime = entry.mtime,
                        takenAt = entry.takenAt,
                        mime = entry.mime,
                        verified = entry.verified,
                        mediaType = entry.mediaType,
                    ),
                )
                return ItemOutcome.MetadataRefreshed(entry)
            }
            // A different path with known content gets an ALIAS line holding only src and hash.
            // run then adds the path to the target entry's aliases.
            JournalStore.append(
                fs, deviceId,
                JournalLine(JournalOp.ALIAS, timestamp, src = item.srcRelPath, sha256 = sha),
            )
            // Refletir o alias imediatamente no snapshot do índice passado ao Finished.
            return ItemOutcome.Aliased(crossDeviceEntry)
        }

        var finalDst = dstRel
        if (fs.exists(dstAbs)) {
            // The hash comes from the index when it knows this dst; otherwise the drive file is
            // read. A failed read gives null, which never equals sha, so the file is treated as
            // different content.
            val existingSha = byDst[dstRel]?.sha256
                ?: runCatching { fs.openIn(dstAbs).use { Sha256.of(it) } }.getOrNull()
            if (existingSha == sha) {
                runCatching { fs.delete(partPath) }
                // O destino já tem o mesmo conteúdo: adota o arquivo existente e registra o add no journal.
                val entry = entryFor(item, dstRel, sha, timestamp)
                return ItemOutcome.AdoptedExisting(journalAdd(deviceId, entry, timestamp))
            }
            finalDst = try {
                FsNames.truncateRelPathIfNeeded(
                    relPath = FsNames.withCollisionSuffix(dstRel, sha),
                    tag = pathTag,
                    pathPrefixLength = pathPrefixLength(),
                )
            } catch (e: IllegalStateException) {
                runCatching { if (fs.exists(partPath)) fs.delete(partPath) }
                appendFail(deviceId, item, "PATH_TOO_LONG", timestamp)
                return ItemOutcome.FailedVerify(e.message ?: "PATH_TOO_LONG")
            }
            val finalAbs = driveFolderPrefix + finalDst
            // If the alternative name is taken by other content too, the item fails as
            // DESTINO_OCUPADO instead of overwriting.
            if (finalAbs != dstAbs && fs.exists(finalAbs)) {
                val existingAltSha = runCatching { fs.openIn(finalAbs).use { Sha256.of(it) } }.getOrNull()
                if (existingAltSha == sha) {
                    runCatching { fs.delete(partPath) }
                    val entry = entryFor(item, finalDst, sha, timestamp)
                    return ItemOutcome.AdoptedExisting(journalAdd(deviceId, entry, timestamp))
                }
                runCatching { if (fs.exists(partPath)) fs.delete(partPath) }
                appendFail(deviceId, item, "DESTINO_OCUPADO", timestamp)
                return ItemOutcome.FailedVerify("DESTINO_OCUPADO")
            }
        }

        val finalAbs = driveFolderPrefix + finalDst
        // The verify reads the .part back before the rename, so a mismatch never leaves a
        // final-named file. An unreadable .part counts as a mismatch.
        if (verifyAfterCopy) {
            onVerifying()
            // Verificação de integridade: relê o .part do drive e compara o hash com o da cópia.
            val verifiedSha = try {
                fs.openIn(partPath).use { Sha256.of(it) }
            } catch (e: IOException) {
                null
            }
            if (verifiedSha != sha) {
                runCatching { if (fs.exists(partPath)) fs.delete(partPath) }
                appendFail(deviceId, item, "VERIFY_MISMATCH", timestamp)
                return ItemOutcome.FailedVerify("VERIFY_MISMATCH")
            }
        }
        try {
            // A false return is treated like an I/O failure and ends the run as DriveDisconnected.
            // No ADD line is written unless the rename succeeds.
            if (!fs.rename(partPath, finalAbs)) {
                runCatching { if (fs.exists(partPath)) fs.delete(partPath) }
                return ItemOutcome.DriveFailure
            }
        } catch (e: IOException) {
            runCatching { if (fs.exists(partPath)) fs.delete(partPath) }
            return if (isWriteAccessDenied(e)) ItemOutcome.WriteAccessDenied else ItemOutcome.DriveFailure
        }

        // The entry's verified flag mirrors verifyAfterCopy, so with verification off, copies are
        // recorded as unverified.
        val entry = entryFor(item, finalDst, sha, timestamp)
        return ItemOutcome.Copied(journalAdd(deviceId, entry, timestamp))
    }

    // The ADD line copies every entry field except copiedAt and aliases; its at field holds the
    // same timestamp as copiedAt.
    private fun journalAdd(deviceId: String, entry: IndexEntryV1, timestamp: String): IndexEntryV1 {
        JournalStore.append(
            fs, deviceId,
            JournalLine(
                op = JournalOp.ADD,
                at = timestamp,
                src = entry.src,
                dst = entry.dst,
                sha256 = entry.sha256,
                size = entry.size,
                mtime = entry.mtime,
                takenAt = entry.takenAt,
                mime = entry.mime,
                verified = entry.verified,
                mediaType = entry.mediaType,
            ),
        )
        return entry
    }

    // copiedAt takes the item's timestamp, which BackupPlanner's alias rule later compares against
    // the source mtime.
    private fun entryFor(item: MediaCandidate, dst: String, sha: String, timestamp: String) =
        IndexEntryV1(
            src = item.srcRelPath,
            dst = dst,
            sha256 = sha,
            size = item.sizeBytes,
            mtime = item.mtimeMs,
            takenAt = item.takenAtMs,
            mime = item.mimeType,
            copiedAt = timestamp,
            verified = verifyAfterCopy,
            mediaType = item.mediaType.name,
        )

    private fun appendFail(deviceId: String, item: MediaCandidate, reason: String, timestamp: String) {
        JournalStore.append(
            fs, deviceId,
            JournalLine(JournalOp.FAIL, timestamp, src = item.srcRelPath, reason = reason),
        )
    }

    /** Comprimento do prefixo de pasta no Drive (mais 3), usado para limitar o caminho relativo. */
    private fun pathPrefixLength(): Int = driveFolderPrefix.length + PATH_LETTER_AND_ROOT

    // Hashes the path's UTF-8 bytes through an in-memory stream, so identical paths always yield
    // identical tags.
    private fun pathTag(relPath: String): String =
        Sha256.of(relPath.toByteArray(Charsets.UTF_8).inputStream())

    private companion object {
        const val STATE_EMIT_INTERVAL_MS = 500L
        const val PROGRESS_EMIT_INTERVAL_MS = 300L
    }
}
