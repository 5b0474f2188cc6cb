package fr.welnomex.android.model

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson

private val gson = Gson()

/**
 * Never returns null: missing or unparsable JSON yields an empty PersonalData, which fails
 * isValid.
 */
fun loadPersonalData(context: Context): PersonalData {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString("personalData", null)
        ?.let {
            try {
                gson.fromJson(it, PersonalData::class.java)
            } catch (ex: Exception) {
                PersonalData()
            }
        } ?: PersonalData()
}

fun PersonalData.save(context: Context) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putString("personalData", gson.toJson(this))
        .commit()
}
