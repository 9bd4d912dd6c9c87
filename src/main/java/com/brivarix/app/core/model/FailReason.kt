package com.brivarix.app.core.model

/** Why a whole backup run failed at a high level. */
sealed interface FailReason {
    /** The target drive is no longer available. */
    data object DriveDisconnected : FailReason

    /** Access to the target storage was revoked. */
    data object StorageAccessRevoked : FailReason

    /** The drive ran out of space. */
    data object DriveFull : FailReason

    /** A write to the drive was denied. */
    data object WriteDenied : FailReason

    /** Anything not covered above. */
    data class Unknown(val message: String) : FailReason
}
