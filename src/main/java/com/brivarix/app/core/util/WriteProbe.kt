/*
 * Tests whether a volume root takes real writes. It creates the control folder, writes a fixed
 * payload to a probe file with flush and fsync, reads the file back and deletes it; any IO or
 * security failure yields false.
 */
package com.brivarix.app.core.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object WriteProbe {
    private const val CONTROL_ROOT = "CHUPA CABRA"
    private const val PROBE_FILE_NAME = ".brivarix-probe"
    private val PROBE_BYTES = "brivarix".toByteArray(Charsets.UTF_8)

    // Sonda por escrita direta real, relida e apagada em seguida.
    fun canWrite(volumeRoot: File): Boolean {
        if (!volumeRoot.isDirectory) return false
        val controlDir = File(volumeRoot, CONTROL_ROOT)
        val probeFile = File(controlDir, PROBE_FILE_NAME)
        return try {
            // The mkdirs result is ignored; if the folder can't be made, opening the stream throws
            // and the call returns false.
            controlDir.mkdirs()
            FileOutputStream(probeFile).use { out ->
                out.write(PROBE_BYTES)
                out.flush()
                out.fd.sync()
            }
            // The payload must match byte for byte, so a write that reports success but stores
            // other content still fails the probe.
            val contentOk = probeFile.readBytes().contentEquals(PROBE_BYTES)
            probeFile.delete()
            contentOk
        } catch (_: IOException) {
            runCatching { probeFile.delete() }
            false
        } catch (_: SecurityException) {
            runCatching { probeFile.delete() }
            false
        }
    }
}
