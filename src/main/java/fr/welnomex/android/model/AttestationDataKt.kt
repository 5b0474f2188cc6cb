package fr.welnomex.android.model

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
import java.util.EnumSet

private val gson = Gson()

fun loadReasons(context: Context): EnumSet<Reason> {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("reasons", null)
        ?.split("-")
        ?.map { try { Reason.valueOf(it) } catch (ex: Exception) { null } }
        ?.filterNotNull()
        .let {
            // Always returns a fresh set, empty when nothing is stored.
            EnumSet.noneOf(Reason::class.java).apply {
                it?.forEach { this@apply.add(it) }
            }
        }
}

/**
 * Stored as enum names joined by "-", e.g. "travail-sport"; no name may contain "-".
 */
fun EnumSet<Reason>.save(context: Context) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putString("reasons", map { it.name }.joinToString("-"))
        .commit()
}
