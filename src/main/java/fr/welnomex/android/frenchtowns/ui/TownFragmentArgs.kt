/*
 * Carries the "referenced" flag for the town screen and converts it to and from a Bundle under
 * that same key.
 */
package fr.welnomex.android.frenchtowns.ui

import android.os.Bundle
import androidx.navigation.NavArgs

data class TownFragmentArgs(
    val referenced: Boolean = true
) : NavArgs {
    fun toBundle(): Bundle {
        val __outBundle = Bundle()
        __outBundle.putBoolean("referenced", this.referenced)
        return __outBundle
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): TownFragmentArgs {
            bundle.classLoader = TownFragmentArgs::class.java.classLoader
            val __referenced : Boolean
            if (bundle.containsKey("referenced")) {
                __referenced = bundle.getBoolean("referenced")
            } else {
                // A missing key gives the same default as the constructor, so an empty Bundle
                // round-trips to referenced = true.
                __referenced = true
            }
            return TownFragmentArgs(__referenced)
        }
    }
}
