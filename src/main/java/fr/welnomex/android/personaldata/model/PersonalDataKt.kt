@file:JvmName("PersonalDataKt")

package fr.welnomex.android.personaldata.model

import android.content.Context
import android.preference.PreferenceManager

import com.google.gson.Gson

private val gson = Gson()

fun loadPersonalData(context: Context): PersonalData {
    PreferenceManager.getDefaultSharedPreferences(context)
        .getString("personalData", null).also {
            // Unreadable or mismatched JSON throws inside Gson; the exception is swallowed and an
            // empty profile is returned instead. Gson can also return null, for example on the
            // JSON literal null, hence the elvis fallback.
            if (it != null) {
                try {
                    return gson.fromJson(it, PersonalData::class.java) ?: PersonalData()
                } catch (e: Exception) {
                }
            }
        }
    return PersonalData()
}

/**
 * Stored under the same "personalData" key that loadPersonalData reads. commit() writes
 * synchronously.
 */
fun PersonalData.save(context: Context) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putString("personalData", gson.toJson(this))
        .commit()
}
