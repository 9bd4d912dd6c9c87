/*
 * Admits a remote run by checking gates in a fixed order: the root folder gate first, then the
 * policy gate, then the pause flag of the fresh ping. The first block wins, so a root folder block
 * hides any policy outcome. Pause is only checked once the policy gate lets the run proceed.
 */
package com.brivarix.app.remote

/**
 * Admissão de uma run remota: bloqueada (pasta raiz ou policy), pausada pelo
 * ping fresco, ou liberada com a policy a aplicar.
 */
internal sealed interface RemoteRunAdmission {
    /**
     * markRevoked defaults to false, and only a policy-gate block sets it.
     */
    data class Blocked(
        val status: RemoteRunStatus,
        val markRevoked: Boolean = false,
    ) : RemoteRunAdmission

    /** O ping fresco indica pausa: zero-run. */
    data object Paused : RemoteRunAdmission

    data class Proceed(
        val policy: String,
        val policyRevision: Long,
        /** `true` = a policy veio fresca e deve ser persistida. */
        val persistFreshPolicy: Boolean,
    ) : RemoteRunAdmission
}

internal fun resolveRemoteAdmission(
    freshPing: PingResult?,
    pingFailureReason: RemoteFailReason?,
    settings: RemoteSettings,
): RemoteRunAdmission {
    when (
        val root = resolveRootFolderGate(
            freshPing = freshPing,
        )
    ) {
        is RootFolderGateDecision.Blocked -> {
            return RemoteRunAdmission.Blocked(RemoteRunStatus.RootFolderBlocked(root.reason))
        }
        RootFolderGateDecision.Proceed -> Unit
    }
    when (
        val policy = resolvePolicyGate(
            pingResult = freshPing,
            pingFailureReason = pingFailureReason,
            cachedPolicy = settings.cachedDeletionPolicy,
            cachedPolicyRevision = settings.cachedPolicyRevision,
        )
    ) {
        is PolicyGateDecision.Blocked -> {
            // Revocation is flagged only on the transition, when the block reason is
            // DEVICE_REVOKED and enrollment is not already REVOKED, so an already revoked device
            // is not marked again.
            val revoked = policy.reason == PolicyGateBlockReason.DEVICE_REVOKED &&
                settings.enrollment != EnrollmentState.REVOKED
            return RemoteRunAdmission.Blocked(
                status = RemoteRunStatus.PolicyBlocked(policy.reason),
                markRevoked = revoked,
            )
        }
        is PolicyGateDecision.Proceed -> {
            // A null fresh ping never counts as paused, so the run proceeds with the policy the
            // gate returned.
            if (freshPing?.paused == true) return RemoteRunAdmission.Paused
            return RemoteRunAdmission.Proceed(
                policy = policy.policy,
                policyRevision = policy.policyRevision,
                persistFreshPolicy = policy.persistFresh,
            )
        }
    }
}
