package fr.welnomex.android.attestation.model

import android.content.Context
import fr.welnomex.android.frenchtowns.model.Town
import fr.welnomex.android.personaldata.model.PersonalData
import fr.welnomex.android.personaldata.model.loadPersonalData
import java.io.Serializable
import java.util.EnumSet

// Data needed to generate an attestation
data class AttestationData(
  val personalData: PersonalData,
  val circumstances: Circumstances,
  val attestationKind: AttestationKind = AttestationKind.original
) : Serializable {
  companion object {
    /**
     * Missing reasons or kind fall back to the latest saved attestation; returns null when
     * personal data is absent or neither source supplies both reasons and kind.
     */
    fun create(
      context: Context,
      attestationKind: AttestationKind? = null,
      reasons: EnumSet<Reason>? = null,
      destination: Town? = null
    ): AttestationData? {
      val personalData = loadPersonalData(context)
      if (personalData == null) {
        return null
      } else {
        val previous = Attestation.getLatestAttestation(context)?.attestationData
        val chosenReasons = reasons ?: previous?.circumstances?.reasons
        val chosenKind = attestationKind ?: previous?.attestationKind
        if (chosenReasons != null && chosenKind != null) {
          // The timestamp is always the current time, never copied from the previous attestation;
          // destination may stay null if neither source has one.
          return AttestationData(personalData, Circumstances(chosenReasons, System.currentTimeMillis(), destination
            ?: previous?.circumstances?.destination), chosenKind)
        }
      }
      return null
    }
  }
}
