package fr.welnomex.android.utils

/**
 * Possible Wifi connection states.
 */
enum class WifiConnectionState {
    UNCONNECTED,
    CONNECTED,
    UNAUTHORIZED
}
