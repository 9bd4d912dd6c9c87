package com.brivarix.app.license

import java.net.URI

object LicenseUrlPolicy {
    fun isValidEndpoint(endpoint: String): Boolean {
        // A string that URI cannot parse is rejected instead of throwing. A missing scheme also
        // fails the comparison.
        val uri = runCatching { URI(endpoint) }.getOrNull() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host?.isNotBlank() == true &&
            uri.userInfo == null &&
            uri.fragment == null
    }

    /**
     * Like [isValidEndpoint], but also accepts cleartext http when the host is literally
     * 127.0.0.1 or localhost. LAN IPs are never allowed over http.
     */
    fun isValidEndpointAllowingLocalhostHttp(endpoint: String): Boolean {
        val uri = runCatching { URI(endpoint) }.getOrNull() ?: return false
        // The URI parser leaves host null when the authority is not a plain server name.
        if (uri.userInfo != null || uri.fragment != null || uri.host.isNullOrBlank()) return false
        if (uri.scheme.equals("https", ignoreCase = true)) return true
        if (uri.scheme.equals("http", ignoreCase = true)) {
            val host = uri.host
            // This is an exact, case-sensitive match, so "LOCALHOST" and IPv6 loopback are refused
            // over http.
            return host == "127.0.0.1" || host == "localhost"
        }
        return false
    }
}
