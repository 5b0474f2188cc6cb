package fr.welnomex.android.frenchtowns.model

import java.io.Serializable

/**
 * Represents geographic coordinates
 */
data class Coords(
        val latitude: Float,
        val longitude: Float
): Serializable
