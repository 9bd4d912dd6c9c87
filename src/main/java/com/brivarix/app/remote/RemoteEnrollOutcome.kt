package com.brivarix.app.remote

/**
 * Result from [RemoteEnrollGateway.enroll]:
 *
 * - [Enrolled] — enrollment succeeded; carries the device secret as hex.
 * - [Rejected] — the enrollment was refused. Distinct from [Revoked].
 * - [Revoked] — explicit revocation signal. Maps to [EnrollmentState.REVOKED].
 * - [RootFolderUnsupported] — the folder selection is not supported for
 *   enrollment.
 */
sealed interface RemoteEnrollOutcome {
    /**
     * The secret stays a hex string here and is not decoded.
     */
    data class Enrolled(val deviceSecretHex: String) : RemoteEnrollOutcome
    /**
     * A data object has a single instance, so the when matches it without is.
     */
    data object Rejected : RemoteEnrollOutcome
    data object Revoked : RemoteEnrollOutcome
    /**
     * Enrollment refused because of the selected root folder; [reason] tells why.
     */
    data class RootFolderUnsupported(val reason: RootFolderBlockReason) : RemoteEnrollOutcome
}
