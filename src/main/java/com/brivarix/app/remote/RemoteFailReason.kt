/*
 * Every way a remote operation can fail is one case of a sealed interface, so a `when` over it can
 * be exhaustive. All cases but Unknown are data objects, and Unknown carries a free-text message.
 */
package com.brivarix.app.remote

sealed interface RemoteFailReason {
    data object OAuthExpired : RemoteFailReason
    data object InvalidPayload : RemoteFailReason
    data object TooLarge : RemoteFailReason
    data object BadSignature : RemoteFailReason
    data object DeviceRevoked : RemoteFailReason
    data object UnknownDevice : RemoteFailReason
    data object ReplayDetected : RemoteFailReason
    data object RateLimited : RemoteFailReason
    data object DriveUnavailable : RemoteFailReason
    data object NetworkUnavailable : RemoteFailReason
    data object RemoteDeletedSuppressed : RemoteFailReason
    data class Unknown(val message: String) : RemoteFailReason
}
