package fr.welnomex.android.utils

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object GeoUtils {
    const val EARTH_RADIUS = 6372800.0


    /**
     * Returns the distance between the two given points on Earth using the
     * haversine formula.
     *
     * @param lat1 latitude 1 in decimal degrees
     * @param lon1 longitude 1 in decimal degrees
     * @param lat2 latitude 2 in decimal degrees
     * @param lon2 longitude 2 in decimal degrees
     */
    fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val radianLat1 = Math.toRadians(lat1)
        val radianLat2 = Math.toRadians(lat2)
        val deltaLat = Math.toRadians(lat2 - lat1)
        val deltaLon = Math.toRadians(lon2 - lon1)
        val ahav = (sin(deltaLat / 2).pow(2) + (sin(deltaLon / 2)
                .pow(2)) * cos(radianLat1) * cos(radianLat2))
        return asin(sqrt(ahav)) * (2 * EARTH_RADIUS)
    }
}
