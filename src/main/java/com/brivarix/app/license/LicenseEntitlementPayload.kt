/*
 * Plain data for one entitlement: identifiers, plan slug, feature list, state and mode as strings,
 * and epoch-second issue, not-before, expiry and grace-end times.
 */
package com.brivarix.app.license

data class LicenseEntitlementPayload(
    val version: Int,
    val kid: String,
    val issuer: String,
    val subjectInstallUuid: String,
    val bindKeyId: String,
    val supportRef: String,
    val planSlug: String,
    val features: List<String>,
    val state: String,
    val issuedAtEpochSeconds: Long,
    val notBeforeEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
    val graceUntilEpochSeconds: Long,
    val mode: String,
)
