/*
 * Holds a person's identity and address fields and checks each one with companion functions that
 * return a French error message, or null when the field is valid. The whole record is stored as
 * Gson JSON under "personalData" in the default shared preferences. Loading falls back to an
 * all-empty record when nothing is stored or parsing throws, and such a record fails isValid.
 */
package fr.welnomex.android.model

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
import java.io.Serializable

data class PersonalData(val firstName: String = "",
                        val lastName: String = "",
                        val birthDate: String = "",
                        val birthPlace: String = "",
                        val street: String = "",
                        val city: String = "",
                        val zipcode: String = "") : Serializable {

    /**
     * Multi-line French block: name, birth line, street, then zipcode and city.
     */
    override fun toString(): String {
        return "$firstName $lastName\n" +
            "né(e) le $birthDate à $birthPlace\n" +
            "résidant $street\n" +
            "$zipcode $city"
    }

    /**
     * True only when every field check returns null.
     */
    fun isValid(): Boolean {
        return isValidFirstName(firstName) == null &&
            isValidLastName(lastName) == null &&
            isValidBirthDate(birthDate) == null &&
            isValidBirthPlace(birthPlace) == null &&
            isValidStreet(street) == null &&
            isValidCity(city) == null &&
            isValidZipcode(zipcode) == null
    }

    companion object {
        fun isValidFirstName(s: String) = if (s.isNotBlank()) null else "prénom vide"
        fun isValidLastName(s: String) = if (s.isNotBlank()) null else "nom vide"
        /**
         * Splits on "-" or "/" into day, month and year; for example, "31/04/1990" fails on the
         * day range and "12-5-85" fails on year < 1900. February accepts day 29 in any year, and
         * any tokens after the third are ignored.
         */
        fun isValidBirthDate(s: String): String? {
            val invalid = "date de naissance invalide"
            val tokens = s.split("-", "/").map { it.toIntOrNull() }
            val day = tokens.getOrNull(0)
            val month = tokens.getOrNull(1)
            val year = tokens.getOrNull(2)
            return when {
                day == null || month == null || year == null -> invalid
                year < 1900 -> "année invalide"
                month < 1 || month > 12 -> "mois invalide"
                month in arrayOf(1, 3, 5, 7, 8, 10, 12) && (day < 1 || day > 31) -> "jour invalide"
                month in arrayOf(4, 6, 9, 11) && (day < 1 || day > 30) -> "jour invalide"
                month == 2 && (day < 1 || day > 29) -> "jour invalide"
                else -> null
            }
        }
        fun isValidBirthPlace(s: String) = if (s.isNotBlank()) null else "lieu de naissance vide"
        fun isValidStreet(s: String) = if (s.isNotBlank()) null else "rue vide"
        fun isValidCity(s: String) = if (s.isNotBlank()) null else "ville vide"
        fun isValidZipcode(s: String) = if (s.isNotBlank()) null else "code postal vide"
    }
}

private val gson = Gson()

/**
 * Never returns null: a missing key, malformed JSON or a null parse result all give the default
 * PersonalData().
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

/**
 * commit() writes synchronously, unlike apply().
 */
fun PersonalData.save(context: Context) {
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putString("personalData", gson.toJson(this))
        .commit()
}
