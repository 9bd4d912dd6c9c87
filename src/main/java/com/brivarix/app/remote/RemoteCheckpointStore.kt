/*
 * Persists the remote upload queue as a JSON list in one file, keeping the previous write as a
 * .bak sibling and staging each write in a .tmp sibling. Reads try the main file, then the backup,
 * then fall back to an empty list, so load never throws on a missing or corrupt file. load, upsert
 * and removeAll share one lock, and the two writers re-read the stored list before rewriting it.
 * mergeRemoteCheckpoints lays stored entries over a rebuilt queue.
 */
package com.brivarix.app.remote

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class RemoteCheckpointStore(private val file: File) {
    private val lock = Any()

    fun load(): List<RemoteQueueEntry> = synchronized(lock) {
        read(file) ?: read(backupFile()) ?: emptyList()
    }

    /**
     * Entries are keyed by sha256: an existing one is replaced in place, keeping its position, and
     * a new one is appended.
     */
    fun upsert(entry: RemoteQueueEntry) = synchronized(lock) {
        val current = (read(file) ?: read(backupFile()) ?: emptyList())
            .associateBy { it.sha256 }
            .toMutableMap()
        current[entry.sha256] = entry
        writeLocked(current.values.toList())
    }

    fun removeAll(sha256Values: Collection<String>) {
        synchronized(lock) {
            // Empty input leaves the files untouched.
            if (sha256Values.isEmpty()) return@synchronized
            val remove = sha256Values.toHashSet()
            val next = (read(file) ?: read(backupFile()) ?: emptyList())
                .filterNot { it.sha256 in remove }
            // Removing the last entry deletes both the main and backup files rather than writing
            // an empty list.
            if (next.isEmpty()) {
                file.delete()
                backupFile().delete()
            } else {
                writeLocked(next)
            }
        }
    }

    /**
     * Called only while holding lock.
     */
    private fun writeLocked(entries: List<RemoteQueueEntry>) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        val backup = backupFile()
        tmp.writeText(
            checkpointJson.encodeToString(ListSerializer(RemoteQueueEntry.serializer()), entries),
            Charsets.UTF_8,
        )
        // Order matters: tmp is fully written before the old main becomes the backup, so if the
        // final rename fails, read still finds the backup.
        if (file.exists()) {
            if (backup.exists() && !backup.delete()) {
                throw IllegalStateException("Não foi possível substituir o backup do checkpoint remoto.")
            }
            if (!file.renameTo(backup)) {
                throw IllegalStateException("Não foi possível preservar o checkpoint remoto anterior.")
            }
        }
        if (!tmp.renameTo(file)) {
            throw IllegalStateException("Não foi possível gravar o checkpoint remoto.")
        }
    }

    /**
     * Returns null, never throws, when the file is missing, unreadable or not valid JSON for the
     * list.
     */
    private fun read(target: File): List<RemoteQueueEntry>? {
        if (!target.exists()) return null
        val text = runCatching { target.readText(Charsets.UTF_8) }.getOrNull() ?: return null
        return runCatching {
            checkpointJson.decodeFromString(
                ListSerializer(RemoteQueueEntry.serializer()),
                text,
            )
        }.getOrNull()
    }

    private fun backupFile(): File = File(file.parentFile, "${file.name}.bak")
}

private val checkpointJson = Json {
    // Fields not declared in RemoteQueueEntry are skipped instead of failing the decode.
    ignoreUnknownKeys = true
    prettyPrint = false
}

/** Reapplies checkpointed entries to a freshly rebuilt queue, matching on sha256, source and size. */
fun mergeRemoteCheckpoints(
    queue: List<RemoteQueueEntry>,
    checkpoints: List<RemoteQueueEntry>,
): List<RemoteQueueEntry> {
    if (checkpoints.isEmpty()) return queue
    val bySha = checkpoints.associateBy { it.sha256 }
    var merged = false
    val result = queue.map { fresh ->
        val existing = bySha[fresh.sha256]
        // Example: a checkpoint with the same sha256 but a different size is ignored, and the
        // fresh entry is kept.
        if (existing != null && existing.src == fresh.src && existing.size == fresh.size) {
            merged = true
            existing
        } else {
            fresh
        }
    }
    // When nothing matched, the original queue list is returned rather than the mapped copy.
    return if (merged) result else queue
}
