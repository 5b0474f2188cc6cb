/*
 * Gives navigation from the attestation viewer the same four destinations as the shared graph
 * directions, delegating each call to MobileNavigationDirections and holding no state.
 */
package fr.welnomex.android.viewer

import androidx.navigation.NavDirections
import fr.welnomex.android.MobileNavigationDirections

class AttestationFragmentDirections private constructor() {
  companion object {
    fun gotoAttestation(): NavDirections = MobileNavigationDirections.gotoAttestation()

    fun gotoProfile(): NavDirections = MobileNavigationDirections.gotoProfile()

    /**
     * Callers that pass no argument open the generator with kind lockdown2.
     */
    fun gotoAttestationGenerator(attestationKind: String = "lockdown2"): NavDirections =
        MobileNavigationDirections.gotoAttestationGenerator(attestationKind)

    fun gotoAttachments(): NavDirections = MobileNavigationDirections.gotoAttachments()
  }
}
