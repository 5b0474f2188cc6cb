/*
 * Drives the profile screen in a Robolectric MainActivity. Each field's error appears as text is
 * typed, the birth date can come from a spinner date picker, and the town comes from a dialog. The
 * profile is saved when another drawer entry is opened. Each test reads the stored profile back
 * with loadPersonalData, so what it checks depends on navigating away, not on typing alone.
 */
package fr.welnomex.android.personaldata

import android.content.DialogInterface
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import com.tsongkha.spinnerdatepicker.DatePickerDialog
import fr.welnomex.android.R
import fr.welnomex.android.chooseDepartment
import fr.welnomex.android.completeProfile
import fr.welnomex.android.frenchtowns.model.Coords
import fr.welnomex.android.frenchtowns.model.Town
import fr.welnomex.android.frenchtowns.ui.TownDialogFragment
import fr.welnomex.android.idle
import fr.welnomex.android.open
import fr.welnomex.android.personaldata.model.PersonalData
import fr.welnomex.android.personaldata.model.loadPersonalData
import fr.welnomex.android.personaldata.model.save
import fr.welnomex.android.personaldata.ui.ProfileFragment
import fr.welnomex.android.row
import fr.welnomex.android.startApp
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * JUnit builds one instance per test method, so each test gets a freshly started activity.
     */
    private val activity = startApp()

    /**
     * The field is looked up in the activity on every call, so after a screen is reopened its new
     * view is found rather than the old one.
     */
    private fun text(id: Int) = activity.findViewById<EditText>(id)

    @Test
    fun profileIsTypedCheckedSavedAndShownAgain() {
        val profile = activity.open(R.id.nav_profile)
        text(R.id.firstNameEditText).setText("")
        // The error is set as soon as the text changes, with no save or button press.
        assertEquals("prénom vide", text(R.id.firstNameEditText).error)
        text(R.id.firstNameEditText).setText("Marie")
        assertNull(text(R.id.firstNameEditText).error)
        text(R.id.birthDateEditText).setText("31/04/1990")
        assertEquals("jour invalide", text(R.id.birthDateEditText).error)
        // 1850 fails on the year even though the day and month are valid.
        text(R.id.birthDateEditText).setText("01/01/1850")
        assertEquals("année invalide", text(R.id.birthDateEditText).error)
        text(R.id.lastNameEditText).setText("Curie")
        text(R.id.birthPlaceEditText).setText("Varsovie")
        text(R.id.streetEditText).setText("36 quai de Béthune")

        // the birth date comes from the picker, limited to the last 120 years
        text(R.id.birthDateEditText).performClick()
        // The picker is a dialog fragment, and it can only be found by its tag after the main
        // looper has run.
        idle()
        val picker = (profile.parentFragmentManager.findFragmentByTag("birthDatePicker") as DialogFragment)
            .requireDialog() as DatePickerDialog
        // Only the year of the picker's minimum date is compared, so the result does not depend on
        // the day or hour the test runs.
        val oldest = Calendar.getInstance().apply { add(Calendar.YEAR, -120) }
        assertEquals(oldest[Calendar.YEAR], Calendar.getInstance().apply { timeInMillis = picker.datePicker.minDate }[Calendar.YEAR])
        // Calendar months are zero-based; NOVEMBER shows as 11 in the text 07/11/1967.
        picker.updateDate(1967, Calendar.NOVEMBER, 7)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("07/11/1967", text(R.id.birthDateEditText).text.toString())
        assertNull(text(R.id.birthDateEditText).error)

        activity.open(R.id.nav_about) // leaving the screen saves the profile
        // The stored profile is read straight from storage rather than from the screen.
        val saved = loadPersonalData(activity)
        assertEquals(PersonalData("Marie", "Curie", "07/11/1967", "Varsovie", "36 quai de Béthune", null), saved)
        // Every text field is filled and valid, so the missing town alone keeps isValid false.
        assertFalse(saved.isValid) // no town yet

        activity.open(R.id.nav_profile)
        assertEquals("Curie", text(R.id.lastNameEditText).text.toString())
        assertEquals("07/11/1967", text(R.id.birthDateEditText).text.toString())
    }

    @Test
    fun profileShownAgainFromUnderAnotherScreenIsTheOneSaved() {
        // completeProfile is stored first, so the screen opens on a saved profile rather than an
        // empty one.
        completeProfile.save(activity)
        val profile = activity.open(R.id.nav_profile)
        // a tap on the service's notification puts the attestation over the profile, and back returns to it
        NavHostFragment.findNavController(profile).navigate(R.id.gotoAttestation)
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        text(R.id.lastNameEditText).setText("Dupont")
        activity.open(R.id.nav_about)
        // Only the last name changed, so finding Dupont stored proves that the profile screen
        // shown after back is the one that saves.
        assertEquals("Dupont", loadPersonalData(activity).lastName)
    }

    @Test
    fun townPickedThroughTheDialogReachesTheProfile() {
        val profile = activity.open(R.id.nav_profile) as ProfileFragment
        text(R.id.townEditText).performClick()
        idle()
        // Like the date picker, the town dialog is found by its tag once the looper has run.
        val dialog = profile.parentFragmentManager.findFragmentByTag("townPicker") as TownDialogFragment
        val view = dialog.requireView()
        val towns = view.chooseDepartment("69")
        view.findViewById<EditText>(R.id.townSearchEditText).setText("Lyo")
        // Typing Lyo in department 69 leaves a single row, so row 0 is Lyon.
        assertEquals(1, towns.adapter!!.itemCount)
        towns.row(0).performClick()
        idle()

        // After the pick, the dialog is either still being removed or already detached, depending
        // on how far the fragment transaction has run.
        assertTrue(dialog.isRemoving || !dialog.isAdded)
        assertEquals("Lyon (69001)", text(R.id.townEditText).text.toString())
        activity.open(R.id.nav_attestation)
        // The stored town carries Lyon's coordinates, although the field shows only the name and
        // zip.
        assertEquals(Town("Lyon", "69001", Coords(45.7578f, 4.832f)), loadPersonalData(activity).town)
    }
}
