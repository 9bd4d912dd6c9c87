/*
 * Closed set of license failure causes; only Rejected and Unknown carry data, an HTTP status or
 * detail text.
 */
package com.brivarix.app.license

sealed interface LicenseFailReason {
    data object NetworkUnavailable : LicenseFailReason
    data class Rejected(val httpStatus: Int) : LicenseFailReason
    data object InvalidPayload : LicenseFailReason
    data class Unknown(val detail: String) : LicenseFailReason
}
