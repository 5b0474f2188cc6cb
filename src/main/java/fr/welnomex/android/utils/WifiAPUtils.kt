/*
 * Reads the current Wi-Fi connection from WifiManager and maps it to a WifiConnection whose state
 * is CONNECTED, UNCONNECTED or UNAUTHORIZED; SSID and BSSID are kept only when connected, with
 * quotes and surrounding spaces stripped from the SSID.
 */
package fr.welnomex.android.utils

import android.content.Context
import android.net.wifi.WifiManager

/**
 * Removes any extra characters around an SSID string.
 */
private val String.cleanSSID: String
    get() = this.trim().replace("\"", "")



fun Context.getWifiConnection(): WifiConnection {
        val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return try {
            val info = manager.connectionInfo
            // The checks run in order, so an empty BSSID counts as unauthorized before the null
            // check; a SecurityException also yields unauthorized.
            when {
                info == null -> WifiConnection(state = WifiConnectionState.UNAUTHORIZED)
                info.bssid == "" -> WifiConnection(state = WifiConnectionState.UNAUTHORIZED)
                info.bssid == null -> WifiConnection(state = WifiConnectionState.UNCONNECTED)
                info.ssid == "<unknown ssid>"  -> WifiConnection(state = WifiConnectionState.UNCONNECTED)
                else -> WifiConnection(
                    state = WifiConnectionState.CONNECTED,
                    ssid = info.ssid.cleanSSID,
                    bssid = info.bssid)
            }
        } catch (e: SecurityException) {
            WifiConnection(state = WifiConnectionState.UNAUTHORIZED)
        }
    }
