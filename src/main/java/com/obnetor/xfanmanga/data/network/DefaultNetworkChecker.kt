package com.obnetor.xfanmanga.data.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * 基于 ConnectivityManager 的网络状态检测（需要 ACCESS_NETWORK_STATE 权限）。
 */
class DefaultNetworkChecker(context: Context) : NetworkChecker {
    private val appContext = context.applicationContext

    override fun isOnline(): Boolean {
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return false
        // A network that reports itself as not connected counts as offline even while it is the
        // default one.
        @Suppress("DEPRECATION")
        if (cm.activeNetworkInfo?.isConnected == false) return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
            TRANSPORTS.any { caps.hasTransport(it) }
    }

    private companion object {
        val TRANSPORTS = listOf(
            NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_ETHERNET,
            NetworkCapabilities.TRANSPORT_VPN,
        )
    }
}
