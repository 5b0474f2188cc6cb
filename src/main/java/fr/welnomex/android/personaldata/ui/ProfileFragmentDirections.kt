/*
 * Re-exposes the app-wide navigation actions for this fragment, each delegating unchanged to
 * MobileNavigationDirections. The private constructor leaves only the companion functions, and
 * gotoAttestationGenerator defaults its kind to "lockdown2".
 */
package fr.welnomex.android.personaldata.ui

import androidx.navigation.NavDirections

import fr.welnomex.android.MobileNavigationDirections

class ProfileFragmentDirections private constructor() {
    companion object {
        fun gotoAttestation(): NavDirections = MobileNavigationDirections.gotoAttestation()

        fun gotoProfile(): NavDirections = MobileNavigationDirections.gotoProfile()

        fun gotoAttestationGenerator(attestationKind: String = "lockdown2"): NavDirections = MobileNavigationDirections.gotoAttestationGenerator(attestationKind)

        fun gotoAttachments(): NavDirections = MobileNavigationDirections.gotoAttachments()
    }
}
