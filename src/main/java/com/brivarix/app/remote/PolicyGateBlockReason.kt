package com.brivarix.app.remote

/**
 * Why the exact-file policy reconcile gate blocked.
 */
enum class PolicyGateBlockReason {
    /** No validated policy is available. */
    NO_CACHE_AVAILABLE,

    /** Device revoked. */
    DEVICE_REVOKED,

    /** Server rejected the device identity. */
    SECURITY_REJECTED,

    /** Any other terminal failure that matches no specific reason above. */
    OTHER_TERMINAL_FAILURE,

    /** Server responded but the payload is unusable. */
    INVALID_FRESH_RESPONSE,
}
