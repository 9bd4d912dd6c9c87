/*
 * Holds the server API paths for license status, payment info and payments.
 */
package com.brivarix.app.license

object LicenseRoutes {
    const val STATUS: String = "/wp-json/backu/v1/status"

    const val PAYMENT_INFO: String = "/wp-json/backu/v1/payment-info"

    const val PAYMENTS: String = "/wp-json/backu/v1/payments"
}
