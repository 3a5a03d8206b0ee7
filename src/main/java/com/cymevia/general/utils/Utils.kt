/*
 * Collects device facts for requests: a user agent read once and cached in a field, the carrier
 * name, the network kind and the screen size. Where it can, each reader returns a fallback (null,
 * "none" or a zero point) instead of throwing.
 */
package com.cymevia.general.utils

import android.content.Context
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import android.view.WindowManager
import android.webkit.WebSettings

object Utils {
    /**
     * A plain field written by cacheDefaultUserAgent and read by getDefaultUserAgent without
     * locking; a repeated cache call overwrites it.
     */
    private var defaultUserAgent: String? = null

    /**
     * Reads the web view's user agent once (SDKContext.initialize calls it on the main thread),
     * falling back to the VM's http.agent.
     */
    fun cacheDefaultUserAgent(context: Context) {
        // Any exception from the web view lookup falls back to the http.agent property, which may
        // itself be null.
        defaultUserAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            System.getProperty("http.agent")
        }
    }

    /** The user agent cached by cacheDefaultUserAgent, null before it. */
    fun getDefaultUserAgent(): String? = defaultUserAgent

    /**
     * Null when the service is not a TelephonyManager; otherwise the operator name as the system
     * reports it, which may be empty.
     */
    fun getCarrierName(context: Context): String? =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName

    /**
     * "wifi", "cellular", "ethernet" or "other" for the active network, "none" without one, null
     * when the network state can't be read.
     */
    fun getNetworkType(context: Context): String? {
        return try {
            // The !! turns a missing service into an exception that the catch below turns into
            // null.
            val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            when {
                // No capabilities means there is no active network.
                capabilities == null -> "none"
                // Order matters for a network with several transports: Wi-Fi wins over cellular,
                // and cellular over ethernet.
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (e: Exception) {
            KPLogger.e("Utils | network type: ${e.message}")
            null
        }
    }

    /**
     * Screen size in pixels: the whole display when real, else the part apps draw in. (0, 0)
     * without a context.
     */
    @Suppress("DEPRECATION")
    fun getScreenSize(context: Context?, real: Boolean): Point {
        val point = Point()
        // The elvis returns the zero point when the context is null or yields no WindowManager.
        val display = (context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
            ?: return point
        // getRealSize counts the system bars; getSize leaves out what system decorations take.
        if (real) display.getRealSize(point) else display.getSize(point)
        return point
    }
}
