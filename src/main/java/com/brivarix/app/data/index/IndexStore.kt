package com.brivarix.app.data.index

import com.brivarix.app.core.util.AtomicJson
import com.brivarix.app.core.util.FsNames
import com.brivarix.app.data.drive.DriveFs
import com.brivarix.app.data.index.schema.INDEX_SCHEMA
import com.brivarix.app.data.index.schema.IndexV1
import com.brivarix.app.data.index.schema.brivaRixJson

/**
 * Same control directory as the config and journal files.
 */
private const val CONTROL_DIR = "CHUPA CABRA/.brivarix"

/**
 * Index de un dispositivo:
 * `CHUPA CABRA/.brivarix/index-{deviceId}.json`.
 *
 * Lectura y escritura atómicas a través de [AtomicJson].
 */
object IndexStore {

    /**
     * Path relativo del index de [deviceId].
     */
    fun relPath(deviceId: String): String {
        // A rejected deviceId throws IllegalArgumentException here, before load or save builds any
        // path.
        require(FsNames.isValidFolderNameSegment(deviceId)) {
            "deviceId inválido: \"$deviceId\""
        }
        return "$CONTROL_DIR/index-$deviceId.json"
    }

    /**
     * Carga el index desde [fs], con recuperación desde un backup/temp
     * válido a cargo de [AtomicJson] si el archivo principal estuviera
     * ausente o truncado.
     *
     * Retorna null si no hay nada — eso es un "no indexado todavía", no un
     * error. Si el contenido no es un [IndexV1] válido también retorna null
     * en vez de tirar excepción.
     */
    fun load(fs: DriveFs, deviceId: String): IndexV1? {
        val text = AtomicJson.read(fs, relPath(deviceId), ::isValidIndex) ?: return null
        return try {
            brivaRixJson.decodeFromString(IndexV1.serializer(), text)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Persiste [index] atómicamente, creando `.brivarix/` si no existiera.
     */
    fun save(fs: DriveFs, index: IndexV1) {
        fs.mkdirs(CONTROL_DIR)
        AtomicJson.write(
            fs,
            relPath(index.deviceId),
            brivaRixJson.encodeToString(IndexV1.serializer(), index),
        )
    }

    /**
     * Un texto es válido si deserializa como [IndexV1] y declara el schema
     * esperado; si no, [AtomicJson] lo descarta y cae al backup.
     */
    private fun isValidIndex(text: String): Boolean = try {
        // Only "brivarix.index/1" is accepted. A newer or foreign schema is discarded like a
        // corrupt file.
        brivaRixJson.decodeFromString(IndexV1.serializer(), text).schema == INDEX_SCHEMA
    } catch (_: IllegalArgumentException) {
        false
    }
}
