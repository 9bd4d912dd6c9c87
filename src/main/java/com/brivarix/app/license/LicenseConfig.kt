package com.brivarix.app.license

import com.brivarix.app.BuildConfig
import java.net.URLEncoder

data class LicenseConfig(
    val endpoint: String,
    val paymentFormUrl: String?,
) {
    val statusUrl: String
        get() = "${endpoint.trimEnd('/')}/wp-json/backu/v1/status"

    val paymentsUrl: String
        get() = "${endpoint.trimEnd('/')}/wp-json/backu/v1/payments"

    val paymentInfoUrl: String
        get() = "${endpoint.trimEnd('/')}/wp-json/backu/v1/payment-info"

    val isConfigured: Boolean
        get() = LicenseUrlPolicy.isValidEndpoint(endpoint)

    companion object {
        fun fromBuildConfig(): LicenseConfig {
            val endpoint = BuildConfig.LICENSE_BASE_URL.trim()
            val paymentForm = BuildConfig.LICENSE_PAYMENT_FORM_URL.trim().takeIf { it.isNotEmpty() }
            return LicenseConfig(
                endpoint = endpoint,
                // A payment form URL that fails the endpoint policy is dropped.
                paymentFormUrl = paymentForm?.takeIf(LicenseUrlPolicy::isValidEndpoint),
            )
        }

        /**
         * Appends the device id to the given [paymentFormUrl].
         *
         * `&`-joins when the template already has a query string, `?`-joins otherwise;
         * the device id is URL-encoded.
         */
        fun paymentFormUrlWithDeviceId(
            paymentFormUrl: String,
            deviceId: String,
        ): String {
            val separator = if (paymentFormUrl.contains('?')) '&' else '?'
            val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
            return "$paymentFormUrl${separator}device_id=$encodedDeviceId"
        }
    }
}
