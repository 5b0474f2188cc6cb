package fr.welnomex.android.utils

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log

/**
 * This informer looks for GPS data to calculate a distance between now and a given moment in the past.
 */
class ProximityInformer(val context: Context,
                        distanceListener: (Float) -> Unit) : AutoCloseable {
    companion object {
        const val UPDATE_TIME_INTERVAL = 60000L
        const val UPDATE_DISTANCE_INTERVAL = 200F

        /**
         * Creates a new ProximityInformer
         *
         * @param context The activity or application context
         * @param distanceListener callback with the distance to the initial location whenever new GPS data
         *          is available
         *
         * @return ProximityInformer or null if GPS location is not available/accessible
         */
        fun create(context: Context, distanceListener: (Float) -> Unit): ProximityInformer? =
                ProximityInformer(context, distanceListener).let {
                    if (it.working) { it } else { null }
                }
    }

    val manager: LocationManager
    val locationListener: LocationListener

    var initialLocation: Location? = null
    var latestLocation: Location? = null

    var closed = false
    val working: Boolean

    init {
        manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                Log.v(this.javaClass.name, "Having received location: $location")
                if (initialLocation == null) {
                    initialLocation = location
                }
                latestLocation = location

                distanceListener(currentDistance!!)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        working = try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    UPDATE_TIME_INTERVAL, UPDATE_DISTANCE_INTERVAL, locationListener)
            true
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * Returns the current distance to the initial location in m
     */
    val currentDistance: Float?
        get() = initialLocation?.distanceTo(latestLocation)

    /**
     * Shuts the informer down. Terminates GPS locations listener and paralyses any
     * callbacks.
     * ProximityInformer is no longer usable after calling close().
     */
    override fun close() {
        if (closed) {
            return
        }

        if (working) {
            manager.removeUpdates(locationListener)
        }
        closed = true
    }
}
