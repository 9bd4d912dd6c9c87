package com.brivarix.app.remote

/**
 * Admissão de uma run remota: bloqueada (pasta raiz ou policy), pausada pelo
 * ping fresco, ou liberada com a policy a aplicar.
 */
internal sealed interface RemoteRunAdmission {
    /**
     * `resolveRemoteAdmission` sets `markRevoked` only when the block is `DEVICE_REVOKED` and the
     * enrollment is not already `REVOKED`.
     */
    data class Blocked(
        val status: RemoteRunStatus,
        val markRevoked: Boolean = false,
    ) : RemoteRunAdmission

    /** O ping fresco indica pausa: zero-run. */
    data object Paused : RemoteRunAdmission

    data class Proceed(
        val policy: String,
        val policyRevision: Long,
        /** `true` = a policy veio fresca e deve ser persistida. */
        val persistFreshPolicy: Boolean,
    ) : RemoteRunAdmission
}
