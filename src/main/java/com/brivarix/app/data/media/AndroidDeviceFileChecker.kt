/*
 * Reports, for a path relative to the external storage root, whether the file is missing or
 * present with the SHA-256 digest of its full contents, read through a stream that is closed even
 * if hashing throws.
 */
package com.brivarix.app.data.media

import android.os.Environment
import com.brivarix.app.core.hash.Sha256
import com.brivarix.app.domain.DeviceFileChecker
import com.brivarix.app.domain.DevicePathStatus
import java.io.File

/**
 * Implementação de [DeviceFileChecker] que consulta diretamente a raiz do
 * armazenamento do aparelho.
 */
public class AndroidDeviceFileChecker : DeviceFileChecker {

    /**
     * Read on every access, so each call uses the current storage directory.
     */
    private val root: File get() = Environment.getExternalStorageDirectory()

    override fun statusOf(relPath: String): DevicePathStatus {
        val file = resolveContained(root, relPath)
        if (!file.exists()) return DevicePathStatus.Missing
        val sha = file.inputStream().use { Sha256.of(it) }
        return DevicePathStatus.Present(sha)
    }
}
