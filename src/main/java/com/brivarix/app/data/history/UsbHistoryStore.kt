package com.brivarix.app.data.history

import kotlinx.serialization.json.Json
import java.io.File
import java.util.concurrent.ConcurrentHashMap

private val historyJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Acesso com lock in-process ao arquivo de histórico USB: serializa leitura e commit de
 * execuções sobre o mesmo caminho normalizado dentro do processo.
 *
 * Gravação atômica e crash-safe (escrita em `.tmp` + rename, uma geração anterior
 * preservada em `.bak`, leitura com fallback `.bak` quando o principal está corrompido).
 * Um erro de I/O ESCALA ao chamador como exceção.
 */
class UsbHistoryStore(private val file: File) {
    /**
     * The lock object is shared through the companion map. Two stores built for the same
     * normalized path serialize against each other, but other processes are not covered.
     */
    private val lock = fileLocks.getOrPut(file.absoluteFile.normalize().path) { Any() }
    private val bakFile: File
        get() = File(file.parentFile, "${file.name}.bak")

    fun load(): UsbHistoryV1 = synchronized(lock) {
        loadLocked()
    }

    private fun loadLocked(): UsbHistoryV1 {
        val bak = bakFile
        // The main file is tried before .bak. A wrong schema, blank content or a decode failure
        // all count as unreadable.
        readIfValid(file)?.let { return it }
        readIfValid(bak)?.let { return it }
        val hadMainFile = file.exists()
        val hadBakFile = bak.exists()
        // A file that exists but cannot be read throws instead of returning an empty history.
        // Otherwise recordExecution would save over it with a fresh one.
        if (hadMainFile || hadBakFile) {
            error(
                "Histórico USB corrompido e sem geração recuperável em ${file.path} " +
                    "(nem principal nem .bak são legíveis).",
            )
        }
        return UsbHistoryV1()
    }

    private fun readIfValid(target: File): UsbHistoryV1? {
        if (!target.exists()) return null
        // A read error escalates, so recordExecution never saves over a main file it could not read.
        val raw = target.readText(Charsets.UTF_8)
        if (raw.isBlank()) return null
        val decoded = runCatching { historyJson.decodeFromString(UsbHistoryV1.serializer(), raw) }.getOrNull()
        return decoded?.takeIf { it.schema == USB_HISTORY_SCHEMA }
    }

    /** Read-modify-write atômico: aplica [input] ao estado atual e grava com segurança. */
    fun recordExecution(input: UsbExecutionInput) {
        synchronized(lock) {
            val updated = applyUsbExecution(loadLocked(), input)
            saveLocked(updated)
        }
    }

    private fun saveLocked(history: UsbHistoryV1) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        val bak = bakFile
        // The full new content goes to .tmp before the main file is touched. A crash here leaves
        // both main and .bak intact.
        tmp.writeText(historyJson.encodeToString(UsbHistoryV1.serializer(), history), Charsets.UTF_8)
        if (file.exists()) {
            // Between the two renames only .bak and .tmp exist, and load then falls back to .bak.
            if (bak.exists()) {
                check(bak.delete()) { "Não foi possível liberar a geração anterior (${bak.path})." }
            }
            check(file.renameTo(bak)) { "Não foi possível preservar a geração anterior do histórico USB (${file.path} -> ${bak.path})." }
        }
        check(tmp.renameTo(file)) { "Não foi possível gravar o histórico USB em ${file.path}." }
    }

    private companion object {
        /**
         * Entries are never removed, so there is one lock per distinct path for the life of the
         * process.
         */
        val fileLocks = ConcurrentHashMap<String, Any>()
    }
}
