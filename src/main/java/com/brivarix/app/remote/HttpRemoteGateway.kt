/*
 * Sends signed JSON POST requests to the remote server and maps the replies to results or to
 * RemoteApiException. Each HttpRemoteGateway operation goes through call, which runs remoteRequest
 * and then decode. decode passes any non-2xx reply to failure, which turns the server's error code
 * into a RemoteFailReason. Transport errors surface as NetworkUnavailable, undecodable 2xx bodies
 * as InvalidPayload, and open or refresh replies are mapped by toResult.
 */
package com.brivarix.app.remote

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Unknown fields in replies and error bodies are skipped instead of failing decoding.
 */
internal val remoteJson = Json { ignoreUnknownKeys = true }

private const val CONNECT_TIMEOUT_MS = 15_000
private const val READ_TIMEOUT_MS = 30_000

/**
 * Indica se o erro aponta uma rota ausente no servidor: a mensagem menciona
 * `404` ou `rest_no_route`.
 */
fun RemoteApiException.isRouteMissing(): Boolean =
    message?.contains("404") == true || message?.contains("rest_no_route") == true

/** A reply of the remote server: its HTTP status, body and Retry-After seconds. */
internal class RemoteReply(val status: Int, val body: String, val retryAfterSeconds: Int?)

/**
 * One request to the remote server at [endpoint] + [route], signed with [secret] for [deviceId].
 * A transport failure is thrown as [RemoteFailReason.NetworkUnavailable]; the reply is returned
 * whatever its status.
 */
internal fun remoteRequest(
    endpoint: String,
    route: String,
    body: String,
    secret: ByteArray,
    deviceId: String,
    connectTimeoutMs: Int,
    readTimeoutMs: Int,
): RemoteReply {
    /**
     * Encoded once, so the bytes that are signed and the bytes that are written are the same
     * array.
     */
    val bytes = body.toByteArray(Charsets.UTF_8)
    /**
     * Whole seconds, truncated: 12_345_678 ms gives 12_345.
     */
    val timestamp = System.currentTimeMillis() / 1000
    /**
     * A fresh nonce goes into each signature, so two identical bodies still sign differently.
     */
    val nonce = RemoteSigner.newNonce()
    return try {
        // Only trailing slashes of the endpoint are dropped before the route is appended, so an
        // endpoint ending in "/api//" is joined as "/api" followed by the route.
        val connection = URL(endpoint.trimEnd('/') + route).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty(RemoteWire.HEADER_DEVICE, deviceId)
            connection.setRequestProperty(RemoteWire.HEADER_TIMESTAMP, timestamp.toString())
            connection.setRequestProperty(RemoteWire.HEADER_NONCE, nonce)
            // The signed path is the URL's path component, so any path prefix in the endpoint is
            // signed together with the route.
            connection.setRequestProperty(
                RemoteWire.HEADER_SIGNATURE,
                RemoteSigner.sign(secret, "POST", connection.url.path, timestamp, nonce, bytes),
            )
            connection.outputStream.use { it.write(bytes) }
            val status = connection.responseCode
            // errorStream may be null for a non-2xx reply, and the reply body is then empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // Retry-After is read only as whole seconds; an HTTP-date value gives null.
            RemoteReply(
                status,
                stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty(),
                connection.getHeaderField("Retry-After")?.trim()?.toIntOrNull(),
            )
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        // MalformedURLException is an IOException, so a bad endpoint is also reported as
        // NetworkUnavailable, carrying the class name when the exception has no message.
        throw RemoteApiException(RemoteFailReason.NetworkUnavailable, e.message ?: e.javaClass.simpleName)
    }
}

/** The failure a non-2xx reply stands for, from its error code; 5xx is transient ("HTTP 5..."). */
internal fun RemoteReply.failure(): RemoteApiException {
    // A body that cannot be decoded as an error object falls back to the RemoteWire.Error()
    // defaults instead of throwing.
    val error = runCatching { remoteJson.decodeFromString(RemoteWire.Error.serializer(), body) }.getOrDefault(RemoteWire.Error())
    val reason = when (error.code) {
        "oauth_expired" -> RemoteFailReason.OAuthExpired
        "bad_signature" -> RemoteFailReason.BadSignature
        "unknown_device" -> RemoteFailReason.UnknownDevice
        "device_revoked" -> RemoteFailReason.DeviceRevoked
        "replay_detected" -> RemoteFailReason.ReplayDetected
        "invalid_payload" -> RemoteFailReason.InvalidPayload
        "too_large" -> RemoteFailReason.TooLarge
        "rate_limited" -> RemoteFailReason.RateLimited
        "drive_unavailable" -> RemoteFailReason.DriveUnavailable
        "remote_deleted" -> RemoteFailReason.RemoteDeletedSuppressed
        else -> RemoteFailReason.Unknown("HTTP $status ${error.code}: ${error.message}".trim())
    }
    // With a blank code the message starts with the status: a 404 gives "HTTP 404: ...", which
    // isRouteMissing detects. Retry-After is passed through unchanged.
    return RemoteApiException(reason, "${error.code.ifBlank { "HTTP $status" }}: ${error.message}", retryAfterSeconds)
}

/** Decodes a 2xx reply, or throws its failure; an undecodable body is an invalid payload. */
internal fun <T> RemoteReply.decode(json: Json, serializer: KSerializer<T>): T {
    if (status !in 200..299) throw failure()
    return try {
        json.decodeFromString(serializer, body)
    } catch (e: IllegalArgumentException) {
        // SerializationException extends IllegalArgumentException, so malformed JSON and missing
        // required fields both end up here.
        throw RemoteApiException(RemoteFailReason.InvalidPayload, e.message ?: "resposta inválida")
    }
}

/** [RemoteGateway] over HTTPS; every request is signed with the device credential. */
class HttpRemoteGateway : RemoteGateway {
    /**
     * Every typed operation shares these timeouts and the same request-then-decode path.
     */
    private fun <T> call(credential: RemoteCredential, route: String, body: String, serializer: KSerializer<T>): T =
        remoteRequest(credential.endpoint, route, body, credential.secret, credential.deviceId, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS)
            .decode(remoteJson, serializer)

    override fun ping(credential: RemoteCredential): PingResult =
        call(credential, RemoteWire.PING, "{}", PingResult.serializer())

    override fun openUpload(credential: RemoteCredential, item: RemoteUploadItem): OpenUploadResult =
        call(credential, RemoteWire.UPLOAD_OPEN, remoteJson.encodeToString(RemoteUploadItem.serializer(), item), RemoteWire.OpenReply.serializer())
            .toResult()

    override fun completeUpload(credential: RemoteCredential, uploadId: String): CompleteUploadResult =
        call(credential, RemoteWire.UPLOAD_COMPLETE, remoteJson.encodeToString(RemoteWire.UploadRef.serializer(), RemoteWire.UploadRef(uploadId)), CompleteUploadResult.serializer())

    /**
     * A DUPLICATE refresh reply is rejected as InvalidPayload, while an invalid status throws from
     * toResult before that check.
     */
    override fun refreshSession(credential: RemoteCredential, uploadId: String): OpenUploadResult.Ready =
        call(credential, RemoteWire.UPLOAD_REFRESH, remoteJson.encodeToString(RemoteWire.UploadRef.serializer(), RemoteWire.UploadRef(uploadId)), RemoteWire.OpenReply.serializer())
            .toResult() as? OpenUploadResult.Ready
            ?: throw RemoteApiException(RemoteFailReason.InvalidPayload, "refresh sem sessão")

    /**
     * Only the status matters here, so a 2xx body is never decoded.
     */
    override fun reportQueueHealth(credential: RemoteCredential, report: RemoteQueueHealthReport) {
        val reply = remoteRequest(
            credential.endpoint, RemoteWire.QUEUE_HEALTH, remoteJson.encodeToString(RemoteQueueHealthReport.serializer(), report),
            credential.secret, credential.deviceId, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS,
        )
        if (reply.status !in 200..299) throw reply.failure()
    }

    private fun RemoteWire.OpenReply.toResult(): OpenUploadResult = when {
        // Duplicate wins whatever sessionUri holds, and a missing driveFileId becomes an empty
        // string.
        status == RemoteWire.DUPLICATE -> OpenUploadResult.Duplicate(uploadId, driveFileId.orEmpty())
        // Ready needs a sessionUri; a missing chunkBytes falls back to
        // RemoteUploadRunnerDefaults.CHUNK_BYTES and a missing expiry to 0.
        status == RemoteWire.READY && sessionUri != null ->
            OpenUploadResult.Ready(uploadId, sessionUri, chunkBytes ?: RemoteUploadRunnerDefaults.CHUNK_BYTES, expiresAtEpochSeconds ?: 0L)
        else -> throw RemoteApiException(RemoteFailReason.InvalidPayload, "resposta de abertura inválida: $status")
    }
}
