/*
 * Exposes this screen's navigation actions; each one only forwards to the like-named action on
 * MobileNavigationDirections and returns its NavDirections.
 */
package fr.welnomex.android.attachments.ui

import androidx.navigation.NavDirections
import fr.welnomex.android.MobileNavigationDirections

class AttachmentsFragmentDirections private constructor() {
  companion object {

    public fun gotoAttestation(): NavDirections = MobileNavigationDirections.gotoAttestation()

    public fun gotoProfile(): NavDirections = MobileNavigationDirections.gotoProfile()

    /**
     * When no kind is given, "lockdown2" is passed through unchanged.
     */
    public fun gotoAttestationGenerator(attestationKind: String = "lockdown2"): NavDirections =
        MobileNavigationDirections.gotoAttestationGenerator(attestationKind)

    public fun gotoAttachments(): NavDirections = MobileNavigationDirections.gotoAttachments()
  }
}
