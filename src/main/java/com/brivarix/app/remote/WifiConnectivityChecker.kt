/*
 * Declares one Boolean check of whether the current connection goes through Wi-Fi.
 */
package com.brivarix.app.remote

interface WifiConnectivityChecker {
    fun isConnectedViaWifi(): Boolean
}
