package com.brivarix.app.remote

/** Codigos displayable de saude da fila (OAuth, indisponibilidade Drive, rede, etc). */
object RemoteQueueHealthCodes {

    /**
     * ALL repeats the constants below, so a new code must be added in both places.
     */
    val ALL = setOf(

        "oauth_expired",

        "drive_unavailable",

        "network",

        "rate_limited",

        "too_large",

        "invalid_payload",

        "signature",

        "revoked",

        "replay",

        "other"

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
