package com.brivarix.app.remote

/**
 * Outcome of the policy gate: either proceed with a policy or block.
 */
sealed interface PolicyGateDecision {
    /** Proceed with [policy]; [persistFresh] marks a fresh policy that should be stored. */
    data class Proceed(
        val policy: String,
        val policyRevision: Long,
        val persistFresh: Boolean,
    ) : PolicyGateDecision

    /**
     * Carries only the reason, with no policy to proceed with.
     */
    data class Blocked(val reason: PolicyGateBlockReason) : PolicyGateDecision
}
