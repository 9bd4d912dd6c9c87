package com.brivarix.app.remote

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val queueJson = Json { ignoreUnknownKeys = true }

/**
 * Fila de upload remoto persistida em JSON. Indexada por `sha256`, com
 * read-modify-write (`load -> alterar -> save`) e gravação atômica via `.tmp`
 * + `.bak` (uma geração de recuperação). Serializada por lock POR ARQUIVO:
 * duas instâncias sobre o mesmo `File` serializam entre si; o `load -> alterar
 * -> save` é um read-modify-write que sem esse lock compartilhado perde
 * transições. Locks JVM não atravessam processos.
 *
 * Corrupção do JSON PRINCIPAL fica distinguida da fila genuinamente vazia: o
 * `load` tenta o `.bak` (geração recuperável) e, sem recuperação, **lança** —
 * nunca devolve `emptyList()` silenciosamente para arquivos existentes mas
 * ilegíveis. Ausência total (principal e `.bak` inexistentes) = fila vazia.
 */
class RemoteQueueStore(private val file: File) {

    /**
     * Holding the shared lock while reading keeps a reader in this process out of the gap inside a
     * save, where the main file has been renamed to `.bak` and not yet replaced.
     */
    fun load(): List<RemoteQueueEntry> = synchronized(lock) { loadLocked() }

    private fun loadLocked(): List<RemoteQueueEntry> {
        val bak = bakFile()
        // The main file wins over `.bak` whenever it parses, even if `.bak` also parses. A blank
        // main file counts as a valid empty queue.
        readIfValid(file)?.let { return it }
        readIfValid(bak)?.let { return it }
        // Both files missing means an empty queue. This only throws when a file exists but neither
        // one parses.
        if (file.exists() || bak.exists()) {
            error(
                "Fila remota corrompida e sem geração recuperável em ${file.path} " +
                    "(nem principal nem .bak são legíveis).",
            )
        }
        return emptyList()
    }

    /** `null` = arquivo inexistente, ilegível ou corrompido; conteúdo em branco = fila vazia. */
    private fun readIfValid(target: File): List<RemoteQueueEntry>? {
        if (!target.exists()) return null
        // An I/O failure returns null rather than throwing, so the caller can fall back to `.bak`.
        val text = runCatching { target.readText(Charsets.UTF_8) }.getOrNull() ?: return null
        if (text.isBlank()) return emptyList()
        return runCatching { queueJson.decodeFromString<List<RemoteQueueEntry>>(text) }
            .getOrNull()
    }

    fun save(entries: List<RemoteQueueEntry>) = synchronized(lock) { saveLocked(entries) }

    private fun saveLocked(entries: List<RemoteQueueEntry>) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        val bak = bakFile()
        // The whole payload is written to `.tmp` before the main file is touched, so a failure
        // here leaves the current queue intact.
        tmp.writeText(queueJson.encodeToString(entries), Charsets.UTF_8)
        if (file.exists()) {
            if (bak.exists()) {
                // `File.renameTo` does not reliably overwrite an existing target, so the old
                // `.bak` is removed first.
                check(bak.delete()) { "Não foi possível liberar a geração anterior (${bak.path})." }
            }
            check(file.renameTo(bak)) {
                "Não foi possível preservar a geração anterior da fila remota " +
                    "(${file.path} -> ${bak.path})."
            }
        }
        // If this rename fails, the main file is absent and `load` serves the `.bak` copy.
        check(tmp.renameTo(file)) { "Não foi possível gravar a fila remota em ${file.path}." }
    }

    /** Upsert por `sha256`: substitui a entrada existente ou acrescenta ao fim. */
    fun upsert(entry: RemoteQueueEntry) = synchronized(lock) {
        val entries = loadLocked().toMutableList()
        val index = entries.indexOfFirst { it.sha256 == entry.sha256 }
        if (index >= 0) entries[index] = entry else entries.add(entry)
        saveLocked(entries)
    }

    /**
     * Aplica [updates] (por `sha256`) sobre um ÚNICO carregamento e grava UMA
     * vez — merge atômico para commits de lote. Chaves sem entrada correspondente
     * são acrescentadas ao fim (igual ao `upsert` por item).
     */
    fun upsertAll(updates: List<RemoteQueueEntry>) = synchronized(lock) {
        if (updates.isEmpty()) return@synchronized
        // `associateBy` keeps the last entry for a repeated `sha256`, and its map keeps
        // first-insertion order. Existing keys stay in place and new keys go to the end.
        val bySha = loadLocked().associateBy { it.sha256 }.toMutableMap()
        updates.forEach { bySha[it.sha256] = it }
        saveLocked(bySha.values.toList())
    }

    /** Insere item como QUEUED apenas se o `sha256` ainda não existe. */
    fun enqueueIfAbsent(item: RemoteUploadItem): Boolean = synchronized(lock) {
        val entries = loadLocked()
        // This returns without writing when the key already exists.
        if (entries.any { it.sha256 == item.sha256 }) return false
        saveLocked(
            entries + RemoteQueueEntry(
                src = item.src,
                dst = item.dst,
                sha256 = item.sha256,
                size = item.size,
                mime = item.mime,
                mtime = item.mtime,
                takenAt = item.takenAt,
                mediaId = item.mediaId,
                state = RemoteItemState.QUEUED.name,
                mediaType = item.mediaType,
            ),
        )
        true
    }

    /**
     * Insere TODOS os itens `QUEUED` ausentes com UMA leitura e UMA gravação
     * (em vez de uma gravação por item). Retorna a fila resultante.
     */
    fun enqueueAllIfAbsent(items: List<RemoteUploadItem>): List<RemoteQueueEntry> = synchronized(lock) {
        val entries = loadLocked()
        // Empty input returns the loaded queue and skips the write.
        if (items.isEmpty()) return entries
        val known = entries.mapTo(HashSet()) { it.sha256 }
        val additions = items.filter { it.sha256 !in known }.map { item ->
            RemoteQueueEntry(
                src = item.src,
                dst = item.dst,
                sha256 = item.sha256,
                size = item.size,
                mime = item.mime,
                mtime = item.mtime,
                takenAt = item.takenAt,
                mediaId = item.mediaId,
                state = RemoteItemState.QUEUED.name,
                mediaType = item.mediaType,
            )
        }
        if (additions.isEmpty()) return entries
        val merged = entries + additions
        saveLocked(merged)
        merged
    }

    private fun bakFile(): File = File(file.parentFile, file.name + ".bak")

    private companion object {
        /**
         * Trava POR ARQUIVO (chave = path absoluto normalizado): a serialização
         * entre instâncias só vale sobre um lock compartilhado.
         */
        val fileLocks = ConcurrentHashMap<String, Any>()
    }

    /**
     * `normalize` is lexical, so `a/../q.json` and `q.json` share one lock. Symlinks are not
     * resolved.
     */
    private val lock: Any = fileLocks.getOrPut(file.absoluteFile.normalize().path) { Any() }
}
