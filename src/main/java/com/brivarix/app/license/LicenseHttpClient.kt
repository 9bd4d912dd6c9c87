package com.brivarix.app.license

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private const val CONNECT_TIMEOUT_MS = 15_000
private const val READ_TIMEOUT_MS = 30_000

private val licenseJson = Json { ignoreUnknownKeys = true }

/** The licence server's JSON: the status, the payment info, one payment, and an error (WordPress REST). */
@Serializable
private data class StatusBody(val enabled: Boolean, val state: String, val message: String = "", val expiresAtEpochSeconds: Long? = null)

@Serializable
private data class PaymentInfoBody(
    val monthlyAmount: Double,
    val subscriptionDaysPerMonth: Int,
    val pixKey: String,
    val pixReceiver: String,
    val pixInstructions: String = "",
    val supportWhatsapp: String = "",
)

@Serializable
private data class PaymentBody(val amountBrl: Double? = null, val months: Int, val status: String, val reason: String? = null, val createdAt: String)

@Serializable
private data class ErrorBody(val code: String = "", val message: String = "")

/**
 * [LicenseGateway] over HTTPS. Requests that carry the install UUID are signed with the device key
 * ([LicenseSigner]). Every failure is thrown as [LicenseApiException].
 */
class LicenseHttpClient(
    private val deviceKeyStore: LicenseDeviceKeyStore = AndroidLicenseDeviceKeyStore(),
) : LicenseGateway {

    override fun status(config: LicenseConfig, deviceId: String, appVersion: String): LicenseStatus {
        val body = get(config.statusUrl, mapOf("device_id" to deviceId, "app_version" to appVersion), deviceId, StatusBody.serializer())
        return LicenseStatus(body.enabled, LicenseServerState.fromWire(body.state), body.message, body.expiresAtEpochSeconds)
    }

    override fun paymentInfo(config: LicenseConfig): PaymentInfo {
        val body = get(config.paymentInfoUrl, emptyMap(), null, PaymentInfoBody.serializer())
        return PaymentInfo(body.monthlyAmount, body.subscriptionDaysPerMonth, body.pixKey, body.pixReceiver, body.pixInstructions, body.supportWhatsapp)
    }

    override fun payments(config: LicenseConfig, deviceId: String): List<PaymentHistoryItem> =
        get(config.paymentsUrl, mapOf("device_id" to deviceId), deviceId, ListSerializer(PaymentBody.serializer()))
            .map { PaymentHistoryItem(it.amountBrl, it.months, it.status, it.reason, it.createdAt) }

    private fun <T> get(url: String, query: Map<String, String>, signFor: String?, serializer: kotlinx.serialization.KSerializer<T>): T {
        val queryString = query.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        val connection = try {
            (URL(if (queryString.isEmpty()) url else "$url?$queryString").openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                if (signFor != null) signHeaders(URI(url).path, query, signFor).forEach { (k, v) -> setRequestProperty(k, v) }
            }
        } catch (e: IOException) {
            throw LicenseApiException(LicenseFailReason.NetworkUnavailable, e.message ?: "rede indisponível")
        }
        try {
            val code = connection.responseCode
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (code !in 200..299) {
                val message = runCatching { licenseJson.decodeFromString(ErrorBody.serializer(), text).message }.getOrDefault("")
                throw LicenseApiException(LicenseFailReason.Rejected(code), message.ifBlank { "HTTP $code" })
            }
            return try {
                licenseJson.decodeFromString(serializer, text)
            } catch (e: SerializationException) {
                throw LicenseApiException(LicenseFailReason.InvalidPayload, e.message ?: "resposta inválida")
            } catch (e: IllegalArgumentException) {
                throw LicenseApiException(LicenseFailReason.InvalidPayload, e.message ?: "resposta inválida")
            }
        } catch (e: IOException) {
            throw LicenseApiException(LicenseFailReason.NetworkUnavailable, e.message ?: "rede indisponível")
        } finally {
            connection.disconnect()
        }
    }

    /** The signed-request headers; a device key that can't sign fails the call as Unknown. */
    private fun signHeaders(path: String, query: Map<String, String>, installUuid: String): Map<String, String> = try {
        val publicKeyPem = deviceKeyStore.ensurePublicKeyPem()
        val signed = LicenseSigner.sign(
            deviceKeyStore, "GET", path, installUuid, System.currentTimeMillis() / 1000, LicenseSigner.newNonce(), query,
        )
        mapOf(
            HEADER_KEY_ID to LicenseCrypto.keyIdFromPem(publicKeyPem),
            HEADER_PUBLIC_KEY to LicenseCanonical.base64UrlEncode(LicenseCrypto.derFromPem(publicKeyPem)),
            HEADER_TIMESTAMP to signed.timestampEpochSeconds.toString(),
            HEADER_NONCE to signed.nonce,
            HEADER_SIGNATURE to signed.signatureB64Url,
        )
    } catch (e: Exception) {
        throw LicenseApiException(LicenseFailReason.Unknown("assinatura"), e.message ?: e.javaClass.simpleName)
    }

    companion object {
        const val HEADER_KEY_ID = "X-Backu-Key-Id"
        const val HEADER_PUBLIC_KEY = "X-Backu-Public-Key"
        const val HEADER_TIMESTAMP = "X-Backu-Timestamp"
        const val HEADER_NONCE = "X-Backu-Nonce"
        const val HEADER_SIGNATURE = "X-Backu-Signature"
    }
}
