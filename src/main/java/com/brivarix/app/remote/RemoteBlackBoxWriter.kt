package com.brivarix.app.remote

import android.os.Process
import java.io.File
import java.io.FileOutputStream
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * Escritor append-only de eventos de diagnóstico do upload remoto, com rotação
 * por tamanho. Cada evento vira uma linha textual em `dir/[channel].log`:
 *
 * `iso8601|pid|channel|event|chave=valor chave=valor`
 *
 * Quando o arquivo ativo estoura [maxFileBytes], os existentes são deslocados
 * (`.1.log … .N.log`) e o ativo recomeça — no máximo [maxFiles] arquivos por
 * canal.
 *
 * Cada valor é redigido antes de ser gravado: `upload_id` é reduzido a um
 * prefixo de até 8 caracteres, tokens bearer e assinaturas viram `[REDACTED]`
 * e strings hex longas viram `[HEX-REDACTED]`.
 */
class RemoteBlackBoxWriter(
    val dir: File,
    private val maxFileBytes: Int = DEFAULT_MAX_FILE_BYTES,
    private val maxFiles: Int = DEFAULT_MAX_FILES,
    private val now: () -> String = { OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) },
    private val pid: () -> Int = { runCatching { Process.myPid() }.getOrDefault(0) },
) {
    // Serializes appends within this instance only. Two writers on the same dir do not lock
    // against each other.
    private val lock = Any()

    /** Registra um evento estruturado. Nunca lança: falha de I/O é engolida. */
    fun log(channel: String, event: String, vararg kv: Pair<String, Any?>) {
        runCatching {
            append(channel, formatLine(now(), pid(), channel, event, kv.toList()))
        }
    }

    /**
     * Registra uma exceção: grava [class], a mensagem como [msg], o primeiro
     * frame da pilha como [at] e a classe da causa como [cause].
     */
    fun logThrowable(channel: String, event: String, e: Throwable, vararg kv: Pair<String, Any?>) {
        runCatching {
            // Formats the frame like "Foo.bar:42". An empty stack trace gives "?".
            val frame = e.stackTrace.firstOrNull()?.let { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" } ?: "?"
            // Caller pairs come first, then class, msg, at and cause. With no cause, that value is
            // written as "null".
            val extra = kv.toList() + listOf(
                "class" to e.javaClass.name,
                "msg" to (e.message ?: ""),
                "at" to frame,
                "cause" to e.cause?.javaClass?.simpleName,
            )
            append(channel, formatLine(now(), pid(), channel, event, extra))
        }
    }

    private fun append(channel: String, line: String) {
        synchronized(lock) {
            // If the directory cannot be created, the event is dropped without error.
            if (!dir.isDirectory && !dir.mkdirs()) return
            val active = File(dir, "$channel.log")
            // Counts UTF-16 chars plus the newline, not encoded bytes. A line larger than
            // maxFileBytes is still written whole after rotation.
            if (active.exists() && active.length() + line.length + 1 > maxFileBytes) {
                rotate(channel)
            }
            FileOutputStream(active, true).use { out ->
                out.write((line + "\n").toByteArray(Charsets.UTF_8))
                out.flush()
            }
        }
    }

    /** Desloca `channel.log → .1.log … .(N-1).log`, descartando o mais antigo. */
    private fun rotate(channel: String) {
        // With maxFiles = 4, this deletes .3, moves .2 to .3 and .1 to .2, then the active file
        // becomes .1. That leaves at most four files.
        File(dir, "$channel.${maxFiles - 1}.log").delete()
        for (i in maxFiles - 2 downTo 1) {
            val src = File(dir, "$channel.$i.log")
            // renameTo results are ignored, so a failed shift continues silently.
            if (src.exists()) src.renameTo(File(dir, "$channel.${i + 1}.log"))
        }
        val active = File(dir, "$channel.log")
        active.renameTo(File(dir, "$channel.1.log"))
    }

    companion object {
        const val DEFAULT_MAX_FILE_BYTES = 512 * 1024
        const val DEFAULT_MAX_FILES = 4

        // Padrões de redação aplicados por [redact].
        private val SESSION = Regex("""upload_id=([A-Za-z0-9_\-]{1,8})[A-Za-z0-9_\-]*""")
        /**
         * Keeps the "Bearer " prefix and replaces everything up to the next whitespace.
         */
        private val BEARER = Regex("""(?i)(bearer\s+)\S+""")
        private val SIGNATURE = Regex("""(?i)(signature:?\s*)[0-9a-f]{16,}""")
        // Strings hex longas (48 dígitos ou mais).
        private val HEX64 = Regex("""(?<![0-9a-fA-F])[0-9a-fA-F]{48,}(?![0-9a-fA-F])""")

        /** Linha canônica `iso|pid|channel|event|k=v k=v`, com cada valor
         *  passado por [sanitize]. */
        fun formatLine(
            iso: String,
            pid: Int,
            channel: String,
            event: String,
            kv: List<Pair<String, Any?>>,
        ): String = "$iso|$pid|$channel|$event|" + kv.joinToString(" ") { (k, v) ->
            "$k=${sanitize(v?.toString() ?: "null")}"
        }

        /** Tamanho máximo de um valor individual; o excedente é cortado com reticências. */
        private const val MAX_VALUE_CHARS = 240

        /**
         * Quebras de linha viram espaço, `|` (separador de coluna) vira `/`,
         * aplica [redact] e limita o valor a [MAX_VALUE_CHARS].
         */
        private fun sanitize(raw: String): String {
            // "\r\n" is replaced first so it becomes one space, not two.
            val oneLine = raw.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ').replace('|', '/')
            // Redaction runs before truncation. Cutting first could shorten a secret below a
            // pattern's minimum length and let it through.
            val redactedAll = redact(oneLine)
            return if (redactedAll.length > MAX_VALUE_CHARS) {
                // The result can reach 241 chars, counting the ellipsis.
                redactedAll.substring(0, MAX_VALUE_CHARS) + "…"
            } else {
                redactedAll
            }
        }

        /** Oculta `upload_id` (mantendo um prefixo de até 8), tokens bearer,
         *  assinaturas e strings hex longas. */
        fun redact(s: String): String = s
            .replace(SESSION) { "upload_id=${it.groupValues[1]}...[REDACTED]" }
            .replace(BEARER) { "${it.groupValues[1]}[REDACTED]" }
            .replace(SIGNATURE) { "${it.groupValues[1]}[REDACTED]" }
            .replace(HEX64) { "[HEX-REDACTED]" }
    }
}
