package com.brivarix.app.remote

import kotlinx.serialization.json.Json

/**
 * Gateway for the one-time device enrollment exchange; returns the
 * [RemoteEnrollOutcome] for the given bootstrap secret and endpoint.
 */
fun interface RemoteEnrollGateway {
    /**
     * A fun interface, so a lambda can stand in for the gateway.
     */
    fun enroll(
        bootstrapSecret: ByteArray,
        endpoint: String,
        deviceId: String,
        label: String,
        folderName: String,
    ): RemoteEnrollOutcome
}

/** JSON configuration for enrollment replies; unknown keys are ignored. */
internal val enrollJson: Json = Json {
    // Without this, extra keys in a reply make decoding throw.
    ignoreUnknownKeys = true
}

/** Connect timeout for the one-time enroll POST, in ms. */
private const val ENROLL_CONNECT_TIMEOUT_MS = 15_000

/** Read timeout for the one-time enroll POST, in ms. */
private const val ENROLL_READ_TIMEOUT_MS = 30_000

/**
 * No else branch, so a new outcome must be mapped here to compile.
 */
fun enrollmentStateFor(outcome: RemoteEnrollOutcome): EnrollmentState = when (outcome) {
    is RemoteEnrollOutcome.Enrolled -> EnrollmentState.ENROLLED
    RemoteEnrollOutcome.Revoked -> EnrollmentState.REVOKED
    // A refusal maps to UNAVAILABLE, keeping it apart from REVOKED.
    RemoteEnrollOutcome.Rejected -> EnrollmentState.UNAVAILABLE
    is RemoteEnrollOutcome.RootFolderUnsupported -> EnrollmentState.ROOT_FOLDER_UNSUPPORTED
}

/**
 * [RemoteEnrollGateway] over HTTPS: one POST to the enroll route, signed with the bootstrap secret.
 * A device the server revoked is [RemoteEnrollOutcome.Revoked]; any other refusal is
 * [RemoteEnrollOutcome.Rejected] (a passing failure is thrown); a server without this app's root folder is
 * [RemoteEnrollOutcome.RootFolderUnsupported].
 */
class HttpRemoteEnrollGateway : RemoteEnrollGateway {
    override fun enroll(
        bootstrapSecret: ByteArray,
        endpoint: String,
        deviceId: String,
        label: String,
        folderName: String,
    ): RemoteEnrollOutcome {
        val body = enrollJson.encodeToString(RemoteWire.EnrollRequest.serializer(), RemoteWire.EnrollRequest(deviceId, label, folderName))
        val reply = try {
            remoteRequest(endpoint, RemoteWire.ENROLL, body, bootstrapSecret, deviceId, ENROLL_CONNECT_TIMEOUT_MS, ENROLL_READ_TIMEOUT_MS)
                .decode(enrollJson, RemoteWire.EnrollReply.serializer())
        } catch (e: RemoteApiException) {
            // A passing failure (network, rate limit, 5xx) is thrown on, so the enrollment is tried again.
            if (isTransientPingFailure(e.reason)) throw e
            return if (e.reason == RemoteFailReason.DeviceRevoked) RemoteEnrollOutcome.Revoked else RemoteEnrollOutcome.Rejected
        }
        RootFolderPolicy.verify(reply.capabilities, reply.rootFolder)?.let { return RemoteEnrollOutcome.RootFolderUnsupported(it) }
        return RemoteEnrollOutcome.Enrolled(reply.deviceSecretHex)
    }
}
