/*
 * Combines the saved personal data with reasons and a timestamp into one serializable attestation
 * record. It also stores the chosen reasons in the default shared preferences as enum names joined
 * by "-". create reads the personal data, then takes the reasons from its argument or else from
 * the latest attestation, and returns null when neither gives any reasons.
 */
package fr.welnomex.android.model

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
import fr.welnomex.android.generation.Attestation
import java.io.Serializable
import java.util.EnumSet

data class AttestationData(val personalData: PersonalData, val circumstances: Circumstances) : Serializable {
    companion object {
        fun create(context: Context, reasons: EnumSet<Reason>? = null): AttestationData? {
            val data = loadPersonalData(context) ?: return null
            // Without explicit reasons, reuse those of the latest attestation
            val reasons = reasons ?: Attestation.getLatestAttestation(context)?.attestationData?.circumstances?.reasons ?: return null
            return AttestationData(data, Circumstances(reasons, System.currentTimeMillis()))
        }
    }
}

private val gson = Gson()

/**
 * Names that match no Reason are dropped, so a stored "sport-foo" yields {sport}, and a missing
 * key yields an empty set.
 */
fun loadReasons(context: Context): EnumSet<Reason> {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("reasons", null)
        ?.split("-")
        ?.map { try { Reason.valueOf(it) } catch (ex: Exception) { null } }
        ?.filterNotNull()
        .let {
            EnumSet.noneOf(Reason::class.java).apply {
                it?.forEach { this@apply.add(it) }
            }
        }
}

fun EnumSet<Reason>.save(context: Context) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putString("reasons", map { it.name }.joinToString("-"))
        .commit()
}
