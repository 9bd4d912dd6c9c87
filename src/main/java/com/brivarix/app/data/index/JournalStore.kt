package com.brivarix.app.data.index

import com.brivarix.app.core.util.FsNames
import com.brivarix.app.data.drive.DriveFs
import com.brivarix.app.data.index.schema.JournalLine
import com.brivarix.app.data.index.schema.brivaRixJsonLines
import kotlinx.serialization.SerializationException

private const val CONTROL_DIR = "CHUPA CABRA/.brivarix"

/**
 * Journal append-only de operaciones de un dispositivo:
 * `CHUPA CABRA/.brivarix/journal-{deviceId}.jsonl` — una línea JSON por
 * operación. Solo se appendea con [DriveFs.openAppend], nunca se reescribe
 * entero.
 *
 * Una última línea que no parsea (append interrumpido) se descarta y se usa
 * el resto. Una línea malformada en medio del journal tira error.
 */
object JournalStore {

    /**
     * Path relativo del journal de [deviceId].
     */
    fun relPath(deviceId: String): String {
        require(FsNames.isValidFolderNameSegment(deviceId)) {
            "deviceId inválido: \"$deviceId\""
        }
        return "$CONTROL_DIR/journal-$deviceId.jsonl"
    }

    /**
     * Agrega [line] al final del journal de [deviceId], creando
     * `.brivarix/` si no existiera. Cada entrada ocupa exactamente UNA línea
     * (`encode` + `'\n'`).
     */
    fun append(fs: DriveFs, deviceId: String, line: JournalLine) {
        fs.mkdirs(CONTROL_DIR)
        // readAll splits on line breaks, so each entry must encode on a single line. The trailing
        // newline ends it so the next append starts on a fresh line.
        val encoded = brivaRixJsonLines.encodeToString(JournalLine.serializer(), line) + "\n"
        fs.openAppend(relPath(deviceId)).use { out ->
            out.write(encoded.toByteArray(Charsets.UTF_8))
        }
    }

    /**
     * Lee todas las líneas válidas del journal de [deviceId], en orden.
     * Retorna lista vacía si el archivo no existe.
     *
     * Una línea malformada SOLO en último lugar se descarta; en medio, tira
     * error.
     */
    fun readAll(fs: DriveFs, deviceId: String): List<JournalLine> {
        val relPath = relPath(deviceId)
        if (!fs.exists(relPath)) return emptyList()

        val text = fs.openIn(relPath).use { it.readBytes().toString(Charsets.UTF_8) }
        // Blank lines are dropped, so the final newline adds no entry. The index below, and the
        // line number in the error, count only non-blank lines.
        val lines = text.lineSequence().filter { it.isNotBlank() }.toList()

        val result = ArrayList<JournalLine>(lines.size)
        for ((index, rawLine) in lines.withIndex()) {
            // For example, "A\nB\n{tru" gives three lines. The third fails, so [A, B] is returned.
            // If the second failed, the read would throw instead.
            val isLast = index == lines.lastIndex
            // Only SerializationException is tolerated. Other failures propagate.
            try {
                result += brivaRixJsonLines.decodeFromString(JournalLine.serializer(), rawLine)
            } catch (e: SerializationException) {
                if (!isLast) {
                    throw IllegalStateException(
                        "Journal corrompido no meio (linha ${index + 1} de ${lines.size}), " +
                            "não é uma linha final truncada.",
                        e,
                    )
                }
                // última línea truncada: se descarta y se usa el resto
                break
            }
        }
        return result
    }

    /**
     * Borra el journal de [deviceId] si existe; no-op si no.
     */
    fun delete(fs: DriveFs, deviceId: String) {
        val relPath = relPath(deviceId)
        if (fs.exists(relPath)) fs.delete(relPath)
    }
}
