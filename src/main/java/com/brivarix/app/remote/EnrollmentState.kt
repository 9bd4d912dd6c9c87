package com.brivarix.app.remote

/**
 * Estado da enrollment perante o servidor.
 *
 * [ROOT_FOLDER_UNSUPPORTED] é um estado distinto de [UNAVAILABLE].
 */
enum class EnrollmentState {
    NOT_ATTEMPTED,
    ENROLLED,
    REVOKED,
    UNAVAILABLE,
    /**
     * A match on UNAVAILABLE does not catch this; handle it separately.
     */
    ROOT_FOLDER_UNSUPPORTED,
}
