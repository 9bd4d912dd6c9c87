package com.brivarix.app.remote

import kotlinx.serialization.json.Json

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
