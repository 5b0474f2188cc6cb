/*
 * Supplies the fragment's navigation actions: each factory wraps a navigation-graph action id in a
 * NavDirections that carries no arguments.
 */
package fr.welnomex.android.generation

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import fr.welnomex.android.R

class AttestationGeneratorFragmentDirections private constructor() {
    companion object {
        fun gotoProfileFromMain(): NavDirections =
                ActionOnlyNavDirections(R.id.gotoProfileFromMain)

        fun gotoAttestationFromMain(): NavDirections =
                ActionOnlyNavDirections(R.id.gotoAttestationFromMain)
    }
}
