/*
 * Checks the profile validators. isValidBirthDate returns null for an accepted day/month/year
 * date, or else a French message naming the part that failed. isValid needs every text field
 * non-blank, a valid birth date and a town.
 */
package fr.welnomex.android.personaldata

import fr.welnomex.android.frenchtowns.model.Town
import fr.welnomex.android.personaldata.model.PersonalData
import fr.welnomex.android.personaldata.model.PersonalData.Companion.isValidBirthDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PersonalDataTest {
    @Test
    fun birthDatesAreCheckedForFormYearMonthAndDay() {
        // Slash and dash separators both pass. 31/12/1900 passes, while 01/01/1899 fails on the
        // year.
        assertNull(isValidBirthDate("05/03/1990"))
        assertNull(isValidBirthDate("05-03-1990"))
        assertNull(isValidBirthDate("31/12/1900"))
        assertNull(isValidBirthDate("29/02/2001"))
        // A date with fewer than three parts, or with a non-numeric part, gets the generic message
        // rather than one naming a part.
        assertEquals("date de naissance invalide", isValidBirthDate("05/03"))
        assertEquals("date de naissance invalide", isValidBirthDate("cinq/03/1990"))
        assertEquals("année invalide", isValidBirthDate("01/01/1899"))
        assertEquals("mois invalide", isValidBirthDate("01/13/1990"))
        assertEquals("mois invalide", isValidBirthDate("01/00/1990"))
        assertEquals("jour invalide", isValidBirthDate("32/01/1990"))
        // The day limit follows the month: 31 fails in April, 30 fails in February, and 0 fails in
        // any month.
        assertEquals("jour invalide", isValidBirthDate("31/04/1990"))
        assertEquals("jour invalide", isValidBirthDate("30/02/1990"))
        assertEquals("jour invalide", isValidBirthDate("00/05/1990"))
    }

    @Test
    fun aProfileIsValidOnlyWithEveryFieldAndATown() {
        val complete = PersonalData("Marie", "Curie", "07/11/1967", "Varsovie", "36 quai de Béthune", Town("Paris", "75004", null))
        assertTrue(complete.isValid)
        assertFalse(complete.copy(town = null).isValid)
        // A single space counts as empty, so blank fields are refused as well as empty ones.
        assertFalse(complete.copy(firstName = " ").isValid)
        assertFalse(complete.copy(lastName = "").isValid)
        assertFalse(complete.copy(birthPlace = "").isValid)
        assertFalse(complete.copy(street = "").isValid)
        assertFalse(complete.copy(birthDate = "1967").isValid)
        assertEquals("nom vide", PersonalData.isValidLastName(""))
        assertEquals("lieu de naissance vide", PersonalData.isValidBirthPlace(""))
        assertEquals("rue vide", PersonalData.isValidStreet(""))
    }
}
