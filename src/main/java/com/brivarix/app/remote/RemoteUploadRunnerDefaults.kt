package com.brivarix.app.remote

object RemoteUploadRunnerDefaults {
    const val CHUNK_BYTES: Int = 8 * 1024 * 1024 // 8 MiB default
    private const val MIN_CHUNK_BYTES = 256 * 1024
    private const val MAX_CHUNK_BYTES = 64 * 1024 * 1024

    /** Falls back to [CHUNK_BYTES] unless the server value is a positive multiple of 256 KiB within range. */
    fun normalizeChunkBytes(serverValue: Int): Int {
        if (serverValue <= 0) return CHUNK_BYTES
        // 1048576 (1 MiB) is kept, while 300000 is not a multiple of 262144 and falls back to 8
        // MiB.
        if (serverValue % MIN_CHUNK_BYTES != 0) return CHUNK_BYTES
        if (serverValue < MIN_CHUNK_BYTES || serverValue > MAX_CHUNK_BYTES) return CHUNK_BYTES
        return serverValue
    }
}
