/*
 * Provides the navigation actions reachable from the town screen, each delegating to
 * MobileNavigationDirections. The private constructor leaves the companion object as the only way
 * to use them.
 */
package fr.welnomex.android.frenchtowns.ui

import androidx.navigation.NavDirections
import fr.welnomex.android.MobileNavigationDirections

class TownFragmentDirections private constructor() {
    companion object {
        fun gotoAttestation(): NavDirections = MobileNavigationDirections.gotoAttestation()

        fun gotoProfile(): NavDirections = MobileNavigationDirections.gotoProfile()

        fun gotoAttestationGenerator(
            attestationKind: String = "lockdown2"
        ): NavDirections = MobileNavigationDirections.gotoAttestationGenerator(attestationKind)

        fun gotoAttachments(): NavDirections = MobileNavigationDirections.gotoAttachments()
    }
}
