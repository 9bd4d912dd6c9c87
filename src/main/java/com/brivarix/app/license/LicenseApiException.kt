/*
 * Pairs a LicenseFailReason with the message so that catch sites can branch on the reason.
 */
package com.brivarix.app.license

class LicenseApiException(
    val reason: LicenseFailReason,
    message: String,
) : Exception(message)
