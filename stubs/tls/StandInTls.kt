// STAND-IN support: the TLS context the stand-in servers serve with. Its key is the certificate
// build/prepare.sh makes (target/standin-tls.p12), which the test JVM also trusts through
// -Djavax.net.ssl.trustStore, so the app's https checks pass unchanged on loopback.
package com.brivarix.stubs.tls

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInTls {
    private fun context(): SSLContext {
        val path = System.getProperty("javax.net.ssl.trustStore") ?: error("javax.net.ssl.trustStore is not set")
        val password = System.getProperty("javax.net.ssl.trustStorePassword").orEmpty().toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    /** An HTTPS server on loopback at [port], or null when one already serves there. */
    fun serverOn(port: Int): HttpsServer? = try {
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(context())
        }
    } catch (_: BindException) {
        null
    }

    /** Sends [reply]'s status and its JSON body (none when empty). */
    fun HttpExchange.respond(reply: Pair<Int, String>) {
        val bytes = reply.second.toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(reply.first, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
