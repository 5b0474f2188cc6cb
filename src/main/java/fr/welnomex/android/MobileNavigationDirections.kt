/*
 * Builds the NavDirections objects for the app's global navigation actions. Three of the actions
 * take no arguments and wrap an action id in ActionOnlyNavDirections. The generator action also
 * carries an attestationKind string. The private constructor leaves the companion factories as the
 * only entry point.
 */
package fr.welnomex.android

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class MobileNavigationDirections private constructor() {
  private data class GotoAttestationGenerator(
    public val attestationKind: String? = "lockdown2"
  ) : NavDirections {
    public override val actionId: Int
      get() = R.id.gotoAttestationGenerator

    /**
     * The bundle is rebuilt on each read. A null attestationKind is stored as null under the key,
     * and an omitted one falls back to "lockdown2".
     */
    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("attestationKind", this.attestationKind)
        return result
      }
  }

  public companion object {
    public fun gotoAttestation(): NavDirections = ActionOnlyNavDirections(R.id.gotoAttestation)

    public fun gotoProfile(): NavDirections = ActionOnlyNavDirections(R.id.gotoProfile)

    public fun gotoAttestationGenerator(attestationKind: String? = "lockdown2"): NavDirections =
        GotoAttestationGenerator(attestationKind)

    public fun gotoAttachments(): NavDirections = ActionOnlyNavDirections(R.id.gotoAttachments)
  }
}
