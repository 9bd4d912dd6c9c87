package com.brivarix.app.remote

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.Serializable

private const val DRIVE_CONNECT_TIMEOUT_MS = 15_000
private const val DRIVE_READ_TIMEOUT_MS = 60_000

/** Google Drive's reply to the last chunk: the file it created. */
@Serializable
private data class DriveFile(val id: String? = null)

/**
 * [DriveUploadGateway] over Google Drive's resumable upload protocol: each chunk is a PUT to the
 * session URI with `Content-Range: bytes a-b/total`; `308` with `Range: bytes=0-N` means N bytes
 * are kept, `308` without Range means none, `200`/`201` means the file is complete, `404`/`410`
 * that the session expired. The session URI carries its own authorisation.
 */
class HttpDriveUploadGateway : DriveUploadGateway {
    override fun uploadChunk(sessionUri: String, chunk: ByteArray, rangeStart: Long, totalSize: Long): DriveChunkResult =
        put(sessionUri, chunk, "bytes $rangeStart-${rangeStart + chunk.size - 1}/$totalSize")

    override fun queryStatus(sessionUri: String, totalSize: Long): DriveChunkResult =
        put(sessionUri, ByteArray(0), "bytes */$totalSize")

    private fun put(sessionUri: String, body: ByteArray, contentRange: String): DriveChunkResult = try {
        val connection = URL(sessionUri).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = DRIVE_CONNECT_TIMEOUT_MS
            connection.readTimeout = DRIVE_READ_TIMEOUT_MS
            connection.instanceFollowRedirects = false
            connection.requestMethod = "PUT"
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(body.size)
            connection.setRequestProperty("Content-Range", contentRange)
            connection.outputStream.use { it.write(body) }
            when (val status = connection.responseCode) {
                308 -> connection.getHeaderField("Range")
                    ?.substringAfterLast('-')?.trim()?.toLongOrNull()
                    ?.let { DriveChunkResult.Incomplete(it) }
                    ?: DriveChunkResult.NotStarted
                200, 201 -> DriveChunkResult.Complete(
                    connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                        .let { runCatching { remoteJson.decodeFromString(DriveFile.serializer(), it).id }.getOrNull() },
                )
                404, 410 -> DriveChunkResult.SessionExpired
                else -> throw RemoteApiException(RemoteFailReason.DriveUnavailable, "Drive respondeu HTTP $status")
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        throw RemoteApiException(RemoteFailReason.NetworkUnavailable, e.message ?: e.javaClass.simpleName)
    }
}
