// STAND-IN for the licence server (WordPress REST, namespace backu/v1), which can't be had here.
// It answers the three routes of LicenseRoutes as LicenseHttpClient calls them and always refuses:
// the status is a well-formed refusal (not registered; a request whose device signature does not
// verify is an invalid request), payment info and payments are errors. It serves over TLS on
// loopback at the port of BuildConfig.LICENSE_BASE_URL; tests and the app's start call start().
package com.brivarix.stubs.license

import com.brivarix.app.BuildConfig
import com.brivarix.app.license.LicenseCanonical
import com.brivarix.app.license.LicenseCrypto
import com.brivarix.app.license.LicenseHttpClient
import com.brivarix.app.license.LicenseRoutes
import com.brivarix.stubs.tls.StandInTls
import com.brivarix.stubs.tls.StandInTls.respond
import com.sun.net.httpserver.HttpExchange
import java.net.URI
import java.net.URLDecoder

object LicenseServerStandIn {
    @Volatile private var started = false

    fun start() {
        if (started) return
        synchronized(this) {
            if (started) return
            StandInTls.serverOn(URI(BuildConfig.LICENSE_BASE_URL).port)?.apply {
                createContext(LicenseRoutes.STATUS) { it.respond(status(it)) }
                createContext(LicenseRoutes.PAYMENT_INFO) { it.respond(error(503, "payment_unavailable", "Pagamento indisponível.")) }
                createContext(LicenseRoutes.PAYMENTS) { it.respond(error(403, "not_registered", "Aparelho não registrado.")) }
                start()
            }
            started = true
        }
    }

    private fun status(exchange: HttpExchange): Pair<Int, String> {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val deviceId = query["device_id"] ?: return error(400, "invalid_payload", "device_id ausente.")
        val state = if (signatureVerifies(exchange, query, deviceId)) "not_registered" else "invalid_request"
        val message = if (state == "not_registered") "Aparelho sem licença." else "Assinatura do aparelho inválida."
        return 200 to """{"enabled":false,"state":"$state","message":"$message","expiresAtEpochSeconds":null}"""
    }

    private fun signatureVerifies(exchange: HttpExchange, query: Map<String, String>, deviceId: String): Boolean {
        val headers = exchange.requestHeaders
        val publicKeyPem = headers.getFirst(LicenseHttpClient.HEADER_PUBLIC_KEY)
            ?.let { LicenseCrypto.pemFromSpkiDer(LicenseCanonical.base64UrlDecode(it)) } ?: return false
        val canonical = LicenseCanonical.build(
            exchange.requestMethod, exchange.requestURI.path, query,
            headers.getFirst(LicenseHttpClient.HEADER_TIMESTAMP)?.toLongOrNull() ?: return false,
            headers.getFirst(LicenseHttpClient.HEADER_NONCE) ?: return false,
            deviceId, ByteArray(0),
        )
        val signature = LicenseCanonical.base64UrlDecode(headers.getFirst(LicenseHttpClient.HEADER_SIGNATURE) ?: return false)
        return headers.getFirst(LicenseHttpClient.HEADER_KEY_ID) == LicenseCrypto.keyIdFromPem(publicKeyPem) &&
            LicenseCrypto.verify(canonical, signature, publicKeyPem)
    }

    private fun error(status: Int, code: String, message: String) =
        status to """{"code":"$code","message":"$message","data":{"status":$status}}"""
}
