/*
 * Mirrors the attestation viewer's directions: each function delegates to
 * MobileNavigationDirections, so both viewers reach the same four destinations.
 */
package fr.welnomex.android.viewer

import androidx.navigation.NavDirections
import fr.welnomex.android.MobileNavigationDirections

class QRCodeFragmentDirections private constructor() {
  companion object {
    fun gotoAttestation(): NavDirections = MobileNavigationDirections.gotoAttestation()

    fun gotoProfile(): NavDirections = MobileNavigationDirections.gotoProfile()

    /**
     * The kind defaults to lockdown2 when the caller passes none.
     */
    fun gotoAttestationGenerator(attestationKind: String = "lockdown2"): NavDirections =
        MobileNavigationDirections.gotoAttestationGenerator(attestationKind)

    fun gotoAttachments(): NavDirections = MobileNavigationDirections.gotoAttachments()
  }
}
