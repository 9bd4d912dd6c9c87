package com.brivarix.app.core.hash

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

object Sha256 {
    /**
     * A new 1 MiB buffer is allocated on each call.
     */
    private const val BUFFER_SIZE = 1024 * 1024

    data class CopyResult(val sha256: String, val bytes: Long)

    /**
     * Reads to end of stream but does not close it; the caller owns the stream.
     */
    fun of(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        return digest.digest().toHex()
    }

    fun copyAndHash(
        input: InputStream,
        output: OutputStream,
        onBytes: (Long) -> Unit = {},
    ): CopyResult {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(BUFFER_SIZE)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
            // Output is neither flushed nor closed here.
            output.write(buffer, 0, read)
            total += read
            // Gets the running total, not the chunk size. With full reads, a 2.5 MiB input reports
            // 1048576, 2097152, then 2621440.
            onBytes(total)
        }
        return CopyResult(digest.digest().toHex(), total)
    }

    /**
     * Lowercase hex with two characters per byte, so a SHA-256 digest is 64 characters.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it) }
}
