/*
 * Carries a failure reason and an optional server retry delay in seconds.
 */
package com.brivarix.app.remote

class RemoteApiException(
    val reason: RemoteFailReason,
    message: String,
    val retryAfterSeconds: Int? = null,
) : Exception(message)
