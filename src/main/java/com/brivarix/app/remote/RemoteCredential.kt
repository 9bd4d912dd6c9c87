package com.brivarix.app.remote

data class RemoteCredential(
    val endpoint: String,
    val deviceId: String,
    val secret: ByteArray,
) {
    /**
     * The secret is compared by content, because ByteArray equality is by reference.
     */
    override fun equals(other: Any?): Boolean =
        other is RemoteCredential &&
            endpoint == other.endpoint &&
            deviceId == other.deviceId &&
            secret.contentEquals(other.secret)

    /**
     * Leaving out the secret keeps equal credentials hashing equal.
     */
    override fun hashCode(): Int = 31 * endpoint.hashCode() + deviceId.hashCode()
}
