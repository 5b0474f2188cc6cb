@file:JvmName("AttestationDataKt")

package fr.welnomex.android.attestation.model

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
import fr.welnomex.android.frenchtowns.model.Town
import java.util.EnumSet

fun loadReasons(context: Context): EnumSet<Reason> {
  val prefs = PreferenceManager.getDefaultSharedPreferences(context)
  val str = prefs.getString("reasons", null)
  // Unknown or empty tokens are skipped, so a missing pref or a stored list with renamed reasons
  // yields a smaller set, possibly empty.
  val set = EnumSet.noneOf(Reason::class.java)
  if (str != null) {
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
  // Stored as enum names joined by "-", the format loadReasons splits; an empty set stores an
  // empty string.
  editor.putString("reasons", this.joinToString(separator = "-") { it.name })
  // commit writes synchronously, so a load right after sees the new value.
  editor.commit()
}

private val gson = Gson()

fun loadDestinationTown(context: Context): Town? {
  val prefs = PreferenceManager.getDefaultSharedPreferences(context)
  val str = prefs.getString("destinationTown", null)
  // The town is stored as Gson JSON under "destinationTown"; Town.save writes the same key.
  return if (str == null) null else gson.fromJson(str, Town::class.java)
}

fun Town.save(context: Context) {
  val prefs = PreferenceManager.getDefaultSharedPreferences(context)
  val editor = prefs.edit()
  editor.putString("destinationTown", gson.toJson(this))
  editor.commit()
}
