// STAND-IN for the remote backup server and for Google Drive's resumable upload, which can't be had
// here. Small and real, written from the app's calls (RemoteWire): it enrolls a device and issues
// its secret, checks every request's signature (RemoteSigner) and nonce, answers ping with its
// policy (root folder capability included), opens upload sessions, takes each session's chunks as
// Drive's resumable protocol does (308 with Range, then 200 with the file id), completes uploads
// after checking size and hash, refreshes sessions, answers reconcile from what it holds and keeps
// the last queue-health report. Files are kept in memory. It serves over TLS on loopback at the port
// of BuildConfig.REMOTE_ENROLL_URL; the session URIs name www.googleapis.com, which the test JVM
// resolves to loopback (-Djdk.net.hosts.file). Tests and the app's start call start().
package com.brivarix.stubs.remote

import com.brivarix.app.BuildConfig
import com.brivarix.app.remote.CompleteUploadResult
import com.brivarix.app.remote.ENROLL_BOOTSTRAP_KEY_HEX
import com.brivarix.app.remote.MediaPolicyFromPing
import com.brivarix.app.remote.PingResult
import com.brivarix.app.remote.RemoteLimits
import com.brivarix.app.remote.RemoteSigner
import com.brivarix.app.remote.RemoteUploadItem
import com.brivarix.app.remote.RemoteWire
import com.brivarix.app.remote.RootFolderPolicy
import com.brivarix.stubs.tls.StandInTls
import com.brivarix.stubs.tls.StandInTls.respond
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.net.URI
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

object RemoteServerStandIn {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val port get() = URI(BuildConfig.REMOTE_ENROLL_URL).port
    private val secrets: MutableMap<String, ByteArray> = ConcurrentHashMap()
    private val revoked: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val nonces: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private class Upload(val item: RemoteUploadItem, var session: String, val data: ByteArrayOutputStream = ByteArrayOutputStream())
    private val uploads: MutableMap<String, Upload> = ConcurrentHashMap()
    private val uploadBySession: MutableMap<String, String> = ConcurrentHashMap()

    /** Stored files: upload id to Drive file id. */
    val stored: MutableMap<String, String> = ConcurrentHashMap()

    /** Bytes the Drive side has taken in all, resends included. */
    @Volatile var bytesReceived = 0L
        private set

    /** The last queue-health report, as sent. */
    @Volatile var lastQueueHealth: String? = null
        private set

    /** The policy ping reports; tests may change it. */
    @Volatile var retryRevision = 0L
    @Volatile private var started = false

    fun start() {
        if (started) return
        synchronized(this) {
            if (started) return
            StandInTls.serverOn(port)?.apply {
                createContext(RemoteWire.ENROLL) { it.handle(enroll = true) { device, body -> enroll(device, body) } }
                createContext(RemoteWire.PING) { it.handle { device, _ -> 200 to json.encodeToString(PingResult.serializer(), ping(device)) } }
                createContext(RemoteWire.UPLOAD_OPEN) { it.handle { _, body -> open(decode(body, RemoteUploadItem.serializer())) } }
                createContext(RemoteWire.UPLOAD_COMPLETE) { it.handle { _, body -> complete(decode(body, RemoteWire.UploadRef.serializer()).uploadId) } }
                createContext(RemoteWire.UPLOAD_REFRESH) { it.handle { _, body -> refresh(decode(body, RemoteWire.UploadRef.serializer()).uploadId) } }
                createContext(RemoteWire.RECONCILE) { it.handle { _, body -> reconcile(decode(body, RemoteWire.ReconcileRequest.serializer())) } }
                createContext(RemoteWire.QUEUE_HEALTH) { it.handle { _, body -> lastQueueHealth = body; 200 to "{}" } }
                createContext(DRIVE_PATH) { it.respond(drivePut(it)) }
                start()
            }
            started = true
        }
    }

    fun revoke(deviceId: String) { revoked += deviceId }

    /** Loses a stored file, as when it was deleted from the Drive; reconcile then asks for it again. */
    fun forget(uploadId: String) { stored.remove(uploadId) }

    private fun ping(deviceId: String) = PingResult(
        serverTimeEpochSeconds = System.currentTimeMillis() / 1000,
        deviceId = deviceId,
        folderName = RootFolderPolicy.ROOT_FOLDER,
        limits = RemoteLimits(maxFileBytes = 512L * 1024 * 1024, allowedMimes = setOf("image/jpeg", "image/png", "image/heic", "video/mp4")),
        policy = "reupload",
        policyRevision = 1,
        retryRevision = retryRevision,
        media = MediaPolicyFromPing(photos = true, videos = true, revision = 1),
        capabilities = setOf(RootFolderPolicy.CAPABILITY),
        rootFolder = RootFolderPolicy.ROOT_FOLDER,
    )

    private fun enroll(deviceId: String, body: String): Pair<Int, String> {
        decode(body, RemoteWire.EnrollRequest.serializer())
        if (deviceId in revoked) return error(403, "device_revoked")
        val secret = ByteArray(32).also(SecureRandom()::nextBytes)
        secrets[deviceId] = secret
        return 200 to json.encodeToString(
            RemoteWire.EnrollReply.serializer(),
            RemoteWire.EnrollReply(secret.hex(), setOf(RootFolderPolicy.CAPABILITY), RootFolderPolicy.ROOT_FOLDER),
        )
    }

    private fun open(item: RemoteUploadItem): Pair<Int, String> {
        val existing = uploads.entries.firstOrNull { it.value.item.sha256 == item.sha256 && it.key in stored }
        val reply = if (existing != null) {
            RemoteWire.OpenReply(RemoteWire.DUPLICATE, existing.key, driveFileId = stored.getValue(existing.key))
        } else {
            val uploadId = UUID.randomUUID().toString()
            uploads[uploadId] = Upload(item, newSession(uploadId))
            ready(uploadId)
        }
        return 200 to json.encodeToString(RemoteWire.OpenReply.serializer(), reply)
    }

    private fun newSession(uploadId: String) = UUID.randomUUID().toString().also { uploadBySession[it] = uploadId }

    private fun ready(uploadId: String) = RemoteWire.OpenReply(
        RemoteWire.READY, uploadId,
        sessionUri = "https://www.googleapis.com:$port$DRIVE_PATH?uploadType=resumable&upload_id=${uploads.getValue(uploadId).session}",
        chunkBytes = CHUNK_BYTES, expiresAtEpochSeconds = System.currentTimeMillis() / 1000 + 3600,
    )

    private fun refresh(uploadId: String): Pair<Int, String> {
        val upload = uploads[uploadId] ?: return error(404, "invalid_payload")
        uploadBySession.remove(upload.session)
        upload.session = newSession(uploadId)
        upload.data.reset()
        return 200 to json.encodeToString(RemoteWire.OpenReply.serializer(), ready(uploadId))
    }

    private fun complete(uploadId: String): Pair<Int, String> {
        val upload = uploads[uploadId] ?: return error(404, "invalid_payload")
        val bytes = upload.data.toByteArray()
        val sha = RemoteSigner.sha256Hex(bytes)
        if (bytes.size.toLong() != upload.item.size || sha != upload.item.sha256) return error(400, "invalid_payload")
        val fileId = stored.getOrPut(uploadId) { "drive-" + UUID.randomUUID() }
        return 200 to json.encodeToString(CompleteUploadResult.serializer(), CompleteUploadResult(fileId, bytes.size.toLong()))
    }

    private fun reconcile(request: RemoteWire.ReconcileRequest): Pair<Int, String> {
        val actions = request.uploadIds.associateWith { if (it in stored || it !in uploads) "present" else "reupload" }
        return 200 to json.encodeToString(RemoteWire.ReconcileReply.serializer(), RemoteWire.ReconcileReply("reupload", actions))
    }

    /** Drive's side: a chunk or a status query on a resumable session. */
    private fun drivePut(exchange: HttpExchange): Pair<Int, String> {
        val session = exchange.requestURI.rawQuery.orEmpty().substringAfter("upload_id=", "").substringBefore('&')
        val upload = uploadBySession[session]?.let { uploads[it] } ?: return 404 to "{}"
        val body = exchange.requestBody.readBytes()
        val range = exchange.requestHeaders.getFirst("Content-Range").orEmpty().removePrefix("bytes ")
        val total = range.substringAfter('/').toLong()
        synchronized(upload) {
            if (!range.startsWith("*") && range.substringBefore('-').toLong() == upload.data.size().toLong()) {
                upload.data.write(body)
                bytesReceived += body.size
            }
            val received = upload.data.size().toLong()
            if (received >= total) return 200 to """{"id":"${stored[uploadBySession.getValue(session)] ?: "drive-$session"}"}"""
            if (received > 0) exchange.responseHeaders.add("Range", "bytes=0-${received - 1}")
            return 308 to ""
        }
    }

    /** Checks the signature, then runs [reply] for the signing device. */
    private fun HttpExchange.handle(enroll: Boolean = false, reply: (String, String) -> Pair<Int, String>) {
        val body = requestBody.readBytes()
        val device = requestHeaders.getFirst(RemoteWire.HEADER_DEVICE).orEmpty()
        val secret = if (enroll) ENROLL_BOOTSTRAP_KEY_HEX.chunked(2).map { it.toInt(16).toByte() }.toByteArray() else secrets[device]
        val nonce = requestHeaders.getFirst(RemoteWire.HEADER_NONCE).orEmpty()
        val expected = secret?.let {
            RemoteSigner.sign(it, requestMethod, requestURI.path, requestHeaders.getFirst(RemoteWire.HEADER_TIMESTAMP)?.toLongOrNull() ?: 0, nonce, body)
        }
        respond(
            when {
                !enroll && device in revoked -> error(403, "device_revoked")
                secret == null -> error(401, "unknown_device")
                !RemoteSigner.signaturesMatch(expected!!, requestHeaders.getFirst(RemoteWire.HEADER_SIGNATURE).orEmpty()) -> error(401, "bad_signature")
                !nonces.add(nonce) -> error(401, "replay_detected")
                else -> runCatching { reply(device, body.toString(Charsets.UTF_8)) }.getOrElse { error(400, "invalid_payload") }
            },
        )
    }

    private fun <T> decode(body: String, serializer: KSerializer<T>): T = json.decodeFromString(serializer, body)

    private fun error(status: Int, code: String) = status to """{"code":"$code","message":"$code","data":{"status":$status}}"""

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    private const val DRIVE_PATH = "/upload/drive/v3/files"
    private const val CHUNK_BYTES = 256 * 1024
}
