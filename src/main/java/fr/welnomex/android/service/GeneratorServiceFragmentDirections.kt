/*
 * Navigation actions available from this screen. Each one hands off to the matching
 * MobileNavigationDirections action, and the attestation generator action defaults its kind to
 * "lockdown2".
 */
package fr.welnomex.android.service

import androidx.navigation.NavDirections

import fr.welnomex.android.MobileNavigationDirections

class GeneratorServiceFragmentDirections private constructor() {
  companion object {
    fun gotoAttestation(): NavDirections = MobileNavigationDirections.gotoAttestation()

    fun gotoProfile(): NavDirections = MobileNavigationDirections.gotoProfile()

    fun gotoAttestationGenerator(attestationKind: String = "lockdown2"): NavDirections =
        MobileNavigationDirections.gotoAttestationGenerator(attestationKind)

    fun gotoAttachments(): NavDirections = MobileNavigationDirections.gotoAttachments()
  }
}
