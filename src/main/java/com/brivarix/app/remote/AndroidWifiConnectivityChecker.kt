/*
 * Reports whether the active network uses Wi-Fi; a missing ConnectivityManager, active network or
 * capabilities answers false rather than throwing.
 */
package com.brivarix.app.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class AndroidWifiConnectivityChecker(private val context: Context) : WifiConnectivityChecker {

    override fun isConnectedViaWifi(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Only the Wi-Fi transport flag is checked, not whether the network is validated.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
