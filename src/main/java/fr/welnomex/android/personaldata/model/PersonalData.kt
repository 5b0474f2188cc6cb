/*
 * Holds a person's identity and address, checks each part with validators that return a French
 * error message or null, and stores the whole record as one JSON string in the default shared
 * preferences. isValid chains all the validators, and loadPersonalData and save both use the
 * "personalData" key and one shared Gson instance, so a saved record reads back as an equal
 * PersonalData.
 */
@file:JvmName("PersonalDataKt")

package fr.welnomex.android.personaldata.model

import android.content.Context
import android.preference.PreferenceManager

import com.google.gson.Gson

import fr.welnomex.android.frenchtowns.model.Town

import java.io.Serializable

data class PersonalData(
    val firstName: String = "",
    val lastName: String = "",
    val birthDate: String = "",
    val birthPlace: String = "",
    val street: String = "",
    val town: Town? = null
) : Serializable {
    override fun toString(): String {
        // A null town prints as "null null" on the last line, since both safe calls yield null
        // inside the template.
        return "$firstName $lastName" +
                "\nné(e) le $birthDate à $birthPlace" +
                "\nrésidant $street\n" +
                "${town?.zip} ${town?.name}"
    }

    val isValid: Boolean get() {
        // True only when every string validator returns null and a town is set, so a blank street
        // alone makes it false.
        return isValidFirstName(firstName) == null &&
                isValidLastName(lastName) == null &&
                isValidBirthDate(birthDate) == null &&
                isValidBirthPlace(birthPlace) == null &&
                isValidStreet(street) == null &&
                isValidTown(town)
    }

    companion object {
        fun isValidFirstName(s: String): String? {
            if (s.isBlank()) return "prénom vide"
            return null
        }

        fun isValidLastName(s: String): String? {
            if (s.isBlank()) return "nom vide"
            return null
        }

        fun isValidBirthDate(s: String): String? {
            // Either separator is accepted and non-numeric parts become null. "05/03/1990" gives
            // d=5, m=3, y=1990, while "1990-03-05" puts 1990 in the day and fails with "jour
            // invalide".
            val dmy = s.split("-", "/").map { it.toIntOrNull() }
            val d = dmy.getOrNull(0);
            val m = dmy.getOrNull(1);
            val y = dmy.getOrNull(2);
            if (d == null || m == null || y == null) {
                return "date de naissance invalide"
            }
            // Checks run year, then month, then day, and the first failing rule's message is
            // returned.
            if (y < 1900) {
                return "année invalide"
            }
            if (m < 1 || m > 12) {
                return "mois invalide"
            }
            if (listOf(1, 3, 5, 7, 8, 10, 12).contains(m)) {
                if (d < 1 || d > 31) {
                    return "jour invalide"
                }
            }
            if (listOf(4, 6, 9, 11).contains(m)) {
                if (d < 1 || d > 30) {
                    return "jour invalide"
                }
            }
            if (m == 2) {
                // February accepts day 29 in every year.
                if (d < 1 || d > 29) {
                    return "jour invalide"
                }
            }
            return null
        }

        fun isValidBirthPlace(s: String): String? {
            if (s.isBlank()) return "lieu de naissance vide"
            return null
        }

        fun isValidStreet(s: String): String? {
            if (s.isBlank()) return "rue vide"
            return null
        }

        fun isValidTown(town: Town?) : Boolean {
            return town != null
        }
    }
}

private val gson = Gson()

/**
 * A missing key, unparsable JSON or a null parse result all yield a default PersonalData with
 * empty strings and no town.
 */
fun loadPersonalData(context: Context): PersonalData {
    PreferenceManager.getDefaultSharedPreferences(context)
        .getString("personalData", null).also {
            if (it != null) {
                try {
                    return gson.fromJson(it, PersonalData::class.java) ?: PersonalData()
                } catch (e: Exception) {
                }
            }
        }
    return PersonalData()
}

fun PersonalData.save(context: Context) {
    // commit writes synchronously, and its success flag is ignored.
    PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putString("personalData", gson.toJson(this))
        .commit()
}
