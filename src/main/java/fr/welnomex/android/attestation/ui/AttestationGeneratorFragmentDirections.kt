/*
 * Offers this screen's navigation actions, each of which delegates to the matching action in
 * MobileNavigationDirections.
 */
package fr.welnomex.android.attestation.ui

import androidx.navigation.NavDirections

import fr.welnomex.android.MobileNavigationDirections

/**
 * The private constructor means it is used only through its companion functions.
 */
class AttestationGeneratorFragmentDirections private constructor() {
    companion object {
        fun gotoAttestation(): NavDirections = MobileNavigationDirections.gotoAttestation()

        fun gotoProfile(): NavDirections = MobileNavigationDirections.gotoProfile()

        /**
         * With no argument passed, the kind name sent is "lockdown2".
         */
        fun gotoAttestationGenerator(attestationKind: String? = "lockdown2"): NavDirections =
            MobileNavigationDirections.gotoAttestationGenerator(attestationKind)

        fun gotoAttachments(): NavDirections = MobileNavigationDirections.gotoAttachments()
    }
}
