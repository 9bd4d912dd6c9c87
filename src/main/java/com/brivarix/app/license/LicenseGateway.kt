/*
 * Declares three license calls, each given a LicenseConfig; status and payments also take the
 * device id, and only status takes the app version.
 */
package com.brivarix.app.license

/**
 * Transport abstraction for license ops.
 */
interface LicenseGateway {
    fun status(
        config: LicenseConfig,
        deviceId: String,
        appVersion: String,
    ): LicenseStatus

    fun paymentInfo(
        config: LicenseConfig,
    ): PaymentInfo

    fun payments(
        config: LicenseConfig,
        deviceId: String,
    ): List<PaymentHistoryItem>
}
