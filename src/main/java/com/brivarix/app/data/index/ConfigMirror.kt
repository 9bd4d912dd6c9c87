package com.brivarix.app.data.index

import com.brivarix.app.core.util.AtomicJson
import com.brivarix.app.core.util.FsNames
import com.brivarix.app.data.drive.DriveFs
import com.brivarix.app.data.index.schema.DEVICE_CONFIG_SCHEMA
import com.brivarix.app.data.index.schema.DeviceConfigV1
import com.brivarix.app.data.index.schema.brivaRixJson

/**
 * Shared control directory. It must match the value used by the index and journal stores.
 */
private const val CONTROL_DIR = "CHUPA CABRA/.brivarix"

/**
 * Configuración de sync de un dispositivo:
 * `CHUPA CABRA/.brivarix/config-{deviceId}.json`.
 *
 * Lectura y escritura atómicas a través de [AtomicJson].
 */
object ConfigMirror {

    /**
     * Path relativo del archivo de config para [deviceId].
     */
    fun relPath(deviceId: String): String {
        // Every path goes through this check, so load and save throw IllegalArgumentException for
        // a rejected deviceId.
        require(FsNames.isValidFolderNameSegment(deviceId)) {
            "deviceId inválido: \"$deviceId\""
        }
        return "$CONTROL_DIR/config-$deviceId.json"
    }

    /**
     * Carga el config desde [fs], con recuperación desde un backup/temp
     * válido a cargo de [AtomicJson]. Retorna null si no hay nada utilizable
     * o si el contenido no se puede decodificar.
     */
    fun load(fs: DriveFs, deviceId: String): DeviceConfigV1? {
        val text = AtomicJson.read(fs, relPath(deviceId), ::isValidConfig) ?: return null
        return try {
            brivaRixJson.decodeFromString(DeviceConfigV1.serializer(), text)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Persiste [config] atómicamente, creando `.brivarix/` si no existiera.
     */
    fun save(fs: DriveFs, config: DeviceConfigV1) {
        // Created first so the write has a parent directory on a fresh drive.
        fs.mkdirs(CONTROL_DIR)
        AtomicJson.write(
            fs,
            relPath(config.deviceId),
            brivaRixJson.encodeToString(DeviceConfigV1.serializer(), config),
        )
    }

    /**
     * Un texto es válido si deserializa como [DeviceConfigV1] y declara el
     * schema esperado; si no, [AtomicJson] lo descarta y cae al backup.
     */
    private fun isValidConfig(text: String): Boolean = try {
        // A file that decodes but declares another schema counts as invalid, so load never returns
        // it.
        brivaRixJson.decodeFromString(DeviceConfigV1.serializer(), text).schema == DEVICE_CONFIG_SCHEMA
    } catch (_: IllegalArgumentException) {
        false
    }
}
