package com.brivarix.app.remote

/** Codigos displayable de saude da fila (OAuth, indisponibilidade Drive, rede, etc). */
object RemoteQueueHealthCodes {

    /**
     * ALL repeats the constants below, so a new code must be added in both places.
     */
    val ALL = setOf(
        OAUTH_EXPIRED,
        DRIVE_UNAVAILABLE,
        NETWORK,
        RATE_LIMITED,
        TOO_LARGE,
        INVALID_PAYLOAD,
        SIGNATURE,
        REVOKED,
        REPLAY,
        OTHER,
    )



    const val OAUTH_EXPIRED = "oauth_expired"

    const val DRIVE_UNAVAILABLE = "drive_unavailable"

    const val NETWORK = "network"

    const val RATE_LIMITED = "rate_limited"

    const val TOO_LARGE = "too_large"

    const val INVALID_PAYLOAD = "invalid_payload"

    const val SIGNATURE = "signature"

    const val REVOKED = "revoked"

    const val REPLAY = "replay"

    const val OTHER = "other"

}
