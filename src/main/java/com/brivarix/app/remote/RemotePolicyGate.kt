package com.brivarix.app.remote

/**
 * Fail-closed: bad signature, unknown device, invalid payload, replay or revoked device MUST block.
 * Transient failures (network unavailable, rate limited, HTTP 5xx) -> cached policy allowed, marked as not fresh.
 * Null cache on transient failure -> Blocked.
 */
internal fun isTransientPingFailure(reason: RemoteFailReason): Boolean {
    // An Unknown reason counts as transient only when its message starts with "HTTP 5". Other
    // Unknown reasons are terminal.
    return reason == RemoteFailReason.NetworkUnavailable || reason == RemoteFailReason.RateLimited || (reason is RemoteFailReason.Unknown && reason.message.startsWith("HTTP 5"))
}

internal fun resolvePolicyGate(pingResult: PingResult?, pingFailureReason: RemoteFailReason?, cachedPolicy: String?, cachedPolicyRevision: Long): PolicyGateDecision {
    if (pingResult != null) {
        val policy = pingResult.policy
        val policyRevision = pingResult.policyRevision
        // A fresh response needs a known policy and a positive revision. Otherwise the gate blocks
        // even when a cache exists.
        if (policy in VALID_DELETION_POLICIES && policyRevision > 0) {
            return PolicyGateDecision.Proceed(policy, policyRevision, true)
        }
        return PolicyGateDecision.Blocked(PolicyGateBlockReason.INVALID_FRESH_RESPONSE)
    }
    // Security rejections are checked before transient ones, so they never fall back to the cache.
    if (pingFailureReason == RemoteFailReason.DeviceRevoked) return PolicyGateDecision.Blocked(PolicyGateBlockReason.DEVICE_REVOKED)
    if (pingFailureReason == RemoteFailReason.BadSignature || pingFailureReason == RemoteFailReason.UnknownDevice || pingFailureReason == RemoteFailReason.InvalidPayload || pingFailureReason == RemoteFailReason.ReplayDetected) return PolicyGateDecision.Blocked(PolicyGateBlockReason.SECURITY_REJECTED)
    if (pingFailureReason != null && isTransientPingFailure(pingFailureReason)) {
        // The cached revision is passed unchecked. false marks the policy as not fresh.
        return if (cachedPolicy != null) PolicyGateDecision.Proceed(cachedPolicy, cachedPolicyRevision, false)
        else PolicyGateDecision.Blocked(PolicyGateBlockReason.NO_CACHE_AVAILABLE)
    }
    // Also reached when both the ping result and the failure reason are null.
    return PolicyGateDecision.Blocked(PolicyGateBlockReason.OTHER_TERMINAL_FAILURE)
}

private val VALID_DELETION_POLICIES = setOf("reupload", "respect")
