/*
 * Validates URL strings via java.net.URI; unparseable input makes every check return false.
 */
package com.brivarix.app.remote

import java.net.URI

object RemoteUrlPolicy {
    val GOOGLE_UPLOAD_HOSTS = setOf("www.googleapis.com", "googleapis.com")

    fun isValidWordPressEndpoint(endpoint: String): Boolean {
        // Accepts only https with a non-blank host and no user info or fragment; port, path and
        // query pass unchecked.
        val uri = runCatching { URI(endpoint) }.getOrNull() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.fragment == null
    }

    fun isAllowedGoogleSessionUri(uri: String): Boolean {
        // Hosts must match exactly after lowercasing, so upload.googleapis.com fails.
        val parsed = runCatching { URI(uri) }.getOrNull() ?: return false
        return parsed.scheme.equals("https", ignoreCase = true) &&
            parsed.host?.lowercase() in GOOGLE_UPLOAD_HOSTS &&
            parsed.userInfo == null
    }

    fun sameOrigin(a: String, b: String): Boolean {
        val ua = runCatching { URI(a) }.getOrNull() ?: return false
        val ub = runCatching { URI(b) }.getOrNull() ?: return false
        val pa = if (ua.port == -1) defaultPort(ua.scheme) else ua.port
        val pb = if (ub.port == -1) defaultPort(ub.scheme) else ub.port
        return ua.scheme.equals(ub.scheme, ignoreCase = true) &&
            ua.host?.equals(ub.host, ignoreCase = true) == true &&
            pa == pb
    }

    /**
     * Every scheme but https, null included, gets 80.
     */
    private fun defaultPort(scheme: String?): Int =
        if (scheme.equals("https", ignoreCase = true)) 443 else 80
}
