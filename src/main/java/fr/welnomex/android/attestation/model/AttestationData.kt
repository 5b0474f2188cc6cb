/*
 * Builds AttestationData for a new attestation from stored personal data, falling back on the
 * latest saved attestation for any kind, reasons or destination not passed in. It also saves the
 * reason set and destination town in default shared preferences, reasons as enum names joined by
 * "-" and the town as Gson JSON, which loadReasons and loadDestinationTown read back.
 */
@file:JvmName("AttestationDataKt")

package fr.welnomex.android.attestation.model

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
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
     * Returns null when no personal data is saved, or when neither the arguments nor the latest
     * attestation supply both reasons and kind; for example, a first call with no kind passed
     * yields null. The timestamp is always the current time, not the previous attestation's.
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
          return AttestationData(personalData, Circumstances(chosenReasons, System.currentTimeMillis(), destination
            ?: previous?.circumstances?.destination), chosenKind)
        }
      }
      return null
    }
  }
}

fun loadReasons(context: Context): EnumSet<Reason> {
  val prefs = PreferenceManager.getDefaultSharedPreferences(context)
  val str = prefs.getString("reasons", null)
  val set = EnumSet.noneOf(Reason::class.java)
  if (str != null) {
    // Unknown names map to null and are dropped, so "sport-foo" loads as just sport; a missing key
    // yields an empty set.
    for (reason in str.split("-").map { s ->
      try {
        Reason.valueOf(s)
      } catch (ex: Exception) {
        null
      }
    }) {
      if (reason != null) {
        set.add(reason)
      }
    }
  }
  return set
}

fun EnumSet<Reason>.save(context: Context) {
  val prefs = PreferenceManager.getDefaultSharedPreferences(context)
  val editor = prefs.edit()
  editor.putString("reasons", this.joinToString(separator = "-") { it.name })
  // commit writes synchronously, so the value is stored before this returns; its result is
  // ignored.
  editor.commit()
}

private val gson = Gson()

fun loadDestinationTown(context: Context): Town? {
  val prefs = PreferenceManager.getDefaultSharedPreferences(context)
  val str = prefs.getString("destinationTown", null)
  return if (str == null) null else gson.fromJson(str, Town::class.java)
}

fun Town.save(context: Context) {
  val prefs = PreferenceManager.getDefaultSharedPreferences(context)
  val editor = prefs.edit()
  editor.putString("destinationTown", gson.toJson(this))
  editor.commit()
}
