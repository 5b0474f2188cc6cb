/*
 * Exposes the global navigation actions for the about screen by delegating each factory to
 * MobileNavigationDirections, so the defaults and action ids stay the same as there.
 */
package fr.welnomex.android.about

import androidx.navigation.NavDirections
import fr.welnomex.android.MobileNavigationDirections

class AboutFragmentDirections private constructor() {
  public companion object {
    public fun gotoAttestation(): NavDirections = MobileNavigationDirections.gotoAttestation()

    public fun gotoProfile(): NavDirections = MobileNavigationDirections.gotoProfile()

    public fun gotoAttestationGenerator(attestationKind: String? = "lockdown2"): NavDirections =
        MobileNavigationDirections.gotoAttestationGenerator(attestationKind)

    public fun gotoAttachments(): NavDirections = MobileNavigationDirections.gotoAttachments()
  }
}
