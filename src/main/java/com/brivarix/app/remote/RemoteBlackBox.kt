package com.brivarix.app.remote

import android.content.Context
import android.os.Process
import android.util.Log
import java.io.File

/**
 * Fachada singleton do diagnóstico do upload remoto.
 *
 * A caixa-preta ([RemoteBlackBoxWriter]) com rotação fica em
 * `getExternalFilesDir(null)/blackbox/` (ou `filesDir/blackbox/` quando o
 * armazenamento externo não está disponível).
 * Espelha cada evento no Logcat sob a tag [TAG].
 *
 * [install], [log] e [logThrowable] nunca lançam: qualquer falha é engolida.
 */
object RemoteBlackBox {
    private const val TAG = "BrivaRixBlackBox"

    /**
     * Volatile so that log calls on other threads see the writer once install assigns it. Until
     * then, events reach only Logcat.
     */
    @Volatile
    private var writer: RemoteBlackBoxWriter? = null

    const val EVENTS = "events"

    /** Canal de eventos por item. */
    const val ITEMS = "items"

    /**
     * Cria o escritor e registra pid, versionName e o diretório da caixa-preta.
     */
    fun install(context: Context) {
        runCatching {
            // If getExternalFilesDir throws or returns null, the directory falls back to filesDir.
            val base = runCatching { context.getExternalFilesDir(null) }.getOrNull()
                ?: context.filesDir
            val dir = File(base, "blackbox")
            writer = RemoteBlackBoxWriter(dir = dir)
            val version = runCatching {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }.getOrNull()
            // version is null if the package lookup fails, and is then logged as "null".
            val header = listOf<Pair<String, Any?>>("pid" to Process.myPid(), "dir" to dir.absolutePath, "version" to version)
            log(EVENTS, "process_start", *header.toTypedArray())
        }
    }

    /** Diretório da caixa-preta, ou null antes de [install]. */
    fun directory(): File? = writer?.dir

    fun log(channel: String, event: String, vararg kv: Pair<String, Any?>) {
        runCatching {
            writer?.log(channel, event, *kv)
            // Logcat gets only redact. The newline and pipe cleanup and the 240-char cap apply to
            // the file line alone.
            val tail = kv.joinToString(" ") { "${it.first}=${RemoteBlackBoxWriter.redact(it.second.toString())}" }
            Log.d(TAG, "$channel $event $tail")
        }
    }

    fun logThrowable(channel: String, event: String, e: Throwable, vararg kv: Pair<String, Any?>) {
        runCatching {
            writer?.logThrowable(channel, event, e, *kv)
            // A null message is logged as an empty string.
            Log.w(TAG, "$channel $event ${e.javaClass.name}: ${RemoteBlackBoxWriter.redact(e.message ?: "")}")
        }
    }
}
