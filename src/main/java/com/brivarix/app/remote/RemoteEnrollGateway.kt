package com.brivarix.app.remote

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
