package fr.welnomex.android.frenchtowns.model

import fr.welnomex.android.utils.GeoUtils
import java.io.Serializable

/**
 * A French town.
 *
 * @property name The town name.
 * @property zip The zip code.
 * @property location The town location, or null if unknown.
 */
data class Town(val name: String, val zip: String, val location: Coords?) : Serializable, Comparable<Town> {

    /**
     * Orders by name first, then zip, so homonymous towns stay distinct and stable.
     */
    override fun compareTo(other: Town) = compareBy(Town::name, Town::zip).compare(this, other)

    override fun toString() = "$name ($zip)"

    /**
     * True exactly when distanceTo can return a number rather than NaN.
     */
    val isLocated: Boolean
        get() = location != null
}

/**
 * Get the distance between Coords
 */
fun Coords.distanceTo(other: Coords): Double =
    GeoUtils.haversine(latitude.toDouble(), longitude.toDouble(), other.latitude.toDouble(), other.longitude.toDouble())

/**
 * Get the distance between Towns, or NaN if a Town is not located.
 */
fun Town.distanceTo(other: Town): Double =
    if (location != null && other.location != null)
        /**
         * Smart casts work here because location is a val of a data class.
         */
        location.distanceTo(other.location)
    else
        Double.NaN
