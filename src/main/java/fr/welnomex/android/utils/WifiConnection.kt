package fr.welnomex.android.utils

import android.os.SystemClock

/**
 * Data class to represent a Wifi connection (or lack thereof).
 */
data class WifiConnection(val state: WifiConnectionState,
                          val ssid: String? = null,
                          val bssid: String? = null) {
    val timestamp: Long = SystemClock.elapsedRealtime()

    /**
     * Returns the duration since creation in ms.
     */
    fun getDuration(): Long {
        return SystemClock.elapsedRealtime() - timestamp
    }
}
