/*
 * Checks the attestation model rules, going through the screens only in the last test. It covers
 * how new data falls back on the latest attestation, which attestation is found and kept, the QR
 * text each template writes, date formatting, period ranges parsed from strings, saving and
 * loading reasons and destination, and the need for a complete profile before generating. Most
 * tests build their data from one profile, one town with coordinates and one fixed local time.
 */
package fr.welnomex.android.attestation

import android.preference.PreferenceManager
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import fr.welnomex.android.R
import fr.welnomex.android.completeProfile
import fr.welnomex.android.attestation.model.Attestation
import fr.welnomex.android.attestation.model.AttestationData
import fr.welnomex.android.attestation.model.AttestationKind
import fr.welnomex.android.attestation.model.Circumstances
import fr.welnomex.android.attestation.model.Reason
import fr.welnomex.android.attestation.model.loadDestinationTown
import fr.welnomex.android.attestation.model.loadReasons
import fr.welnomex.android.attestation.model.save
import fr.welnomex.android.frenchtowns.model.Coords
import fr.welnomex.android.frenchtowns.model.Town
import fr.welnomex.android.open
import fr.welnomex.android.personaldata.model.save
import fr.welnomex.android.personaldata.ui.ProfileFragment
import fr.welnomex.android.screen
import fr.welnomex.android.startApp
import fr.welnomex.android.templates.CurfewAttestationTemplate
import fr.welnomex.android.templates.Lockdown2AttestationTemplate
import fr.welnomex.android.templates.Lockdown2bAttestationTemplate
import fr.welnomex.android.templates.LongDistanceAttestationTemplate
import fr.welnomex.android.templates.OriginalAttestationTemplate
import fr.welnomex.android.templates.PublicTransportParisAttestationTemplate
import fr.welnomex.android.idle
import fr.welnomex.android.utils.getAsDateRanges
import fr.welnomex.android.utils.isContemporary
import java.util.Calendar
import java.util.EnumSet
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AttestationRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val profile = completeProfile
    private val grenoble = Town("Grenoble", "38000", Coords(45.1885f, 5.7245f))
    /**
     * GregorianCalendar uses the JVM's default time zone, and the QR texts below expect the same
     * 09:07 local time back.
     */
    private val march5 = GregorianCalendar(2020, Calendar.MARCH, 5, 9, 7).timeInMillis

    /**
     * EnumSet.copyOf on a plain list throws when the list is empty, so each call needs at least
     * one reason.
     */
    private fun data(kind: AttestationKind, vararg reasons: Reason, date: Long = march5) =
        AttestationData(profile, Circumstances(EnumSet.copyOf(reasons.toList()), date, grenoble), kind)

    @Test
    fun newDataFallsBackOnTheLatestAttestationsReasonsKindAndDestination() {
        profile.save(context)
        // Both calls are expected to return null before any attestation exists.
        assertNull(AttestationData.create(context))
        assertNull(AttestationData.create(context, AttestationKind.curfew))
        // Creating an attestation supplies the kind, reasons and destination that the next calls
        // fall back on.
        Attestation.create(context, data(AttestationKind.longDistance, Reason.famille))

        val again = AttestationData.create(context)!!
        assertEquals(AttestationKind.longDistance, again.attestationKind)
        assertEquals(EnumSet.of(Reason.famille), again.circumstances.reasons)
        assertEquals(grenoble, again.circumstances.destination)
        // The date is not copied from the stored attestation; it is taken as the current time,
        // within a minute.
        assertTrue(System.currentTimeMillis() - again.circumstances.date < 60_000)
        val other = AttestationData.create(context, AttestationKind.curfew, EnumSet.of(Reason.animaux))!!
        assertEquals(AttestationKind.curfew to EnumSet.of(Reason.animaux), other.attestationKind to other.circumstances.reasons)
    }

    @Test
    fun onlyTheNewestAttestationIsFoundAndKept() {
        assertNull(Attestation.getLatestAttestation(context))
        // Dates are created out of order, so the latest must be found by date and not by order of
        // creation.
        for (minutes in listOf(5, 50, 20)) {
            Attestation.create(context, data(AttestationKind.curfew, Reason.sante, date = march5 + minutes * 60_000L))
        }
        assertEquals(march5 + 50 * 60_000L, Attestation.getLatestAttestation(context)!!.attestationData.circumstances.date)
        Attestation.removeOldAttestations(context)
        // Older attestations are deleted, and the one kept sits in a directory named by getIso8601
        // of its date.
        assertEquals(listOf(Attestation.getIso8601(march5 + 50 * 60_000L)), context.filesDir.resolve("attestations").list()!!.toList())

        // A later-named directory holding unparsable JSON makes the lookup return null instead of
        // falling back to an older attestation.
        context.filesDir.resolve("attestations/9999-01-01T00:00:00Z").apply { mkdirs() }.resolve("data.json").writeText("{")
        assertNull(Attestation.getLatestAttestation(context))
    }

    @Test
    fun eachTemplateWritesItsQrText() {
        // The original, curfew and lockdown texts all start with this creation line.
        val created = "Cree le: 05/03/2020 a 09:07"
        val person = "Nom: Curie;%sPrenom: Marie;%sNaissance: 07/11/1967 a Varsovie"
        // Two reasons are joined with a dash, and travail comes first even though sport was passed
        // first.
        assertEquals("$created; ${person.format(" ", " ")}; Adresse: 36 quai de Béthune 69001 Lyon; Sortie: 05/03/2020 a 09:07; Motifs: travail-sport_animaux",
            OriginalAttestationTemplate.getQRText(data(AttestationKind.original, Reason.sport, Reason.travail)))
        // The curfew text puts each field on its own line with a leading space and splits the
        // address before the postcode.
        assertEquals("$created;\n ${person.format("\n ", "\n ")};\n Adresse: 36 quai de Béthune\n69001 Lyon;\n Sortie: 05/03/2020 a 09:07;\n Motifs: animaux",
            CurfewAttestationTemplate.getQRText(data(AttestationKind.curfew, Reason.animaux)))
        val lockdown = data(AttestationKind.lockdown2, Reason.courses)
        assertEquals("$created;\n${person.format("\n", "\n")};\nAdresse: 36 quai de Béthune 69001 Lyon;\nSortie: 05/03/2020 a 09:07;\nMotifs: achats_culturel_cultuel",
            Lockdown2bAttestationTemplate.getQRText(lockdown))
        // Both lockdown templates produce identical text for the same data.
        assertEquals(Lockdown2bAttestationTemplate.getQRText(lockdown), Lockdown2AttestationTemplate.getQRText(lockdown))
        // The long-distance and Paris transport texts show only day and month for the exit time,
        // and long distance adds the destination with its department.
        assertTrue(LongDistanceAttestationTemplate.getQRText(data(AttestationKind.longDistance, Reason.travailRecurrent))
            .endsWith(";\n Sortie: 05/03 vers Grenoble 38000 (38);\n Motifs: travail"))
        assertTrue(PublicTransportParisAttestationTemplate.getQRText(data(AttestationKind.publicTransportParis, Reason.ecole))
            .endsWith(";\n Sortie: 05/03;\n Motifs: ecole"))
    }

    @Test
    fun circumstancesFormatTheDayAndTime() {
        val circumstances = data(AttestationKind.original, Reason.sante, date = GregorianCalendar(2021, Calendar.JANUARY, 9, 23, 5).timeInMillis).circumstances
        assertEquals("09/01/2021", circumstances.day)
        assertEquals("23" to "05", circumstances.hour to circumstances.minute)
        assertEquals("23:05", circumstances.hourMinute)
        assertTrue(circumstances.duration > 0)
    }

    @Test
    fun periodsAreRangesSeparatedBySemicolonsAndMayBeOpen() {
        val day = GregorianCalendar(2020, Calendar.DECEMBER, 15).timeInMillis
        // A trailing dash leaves the range open: it runs up to Long.MAX_VALUE.
        val ranges = "2020/10/17-2020/10/30;2020/12/15-".getAsDateRanges()
        assertEquals(2, ranges.size)
        assertEquals(day until Long.MAX_VALUE, ranges[1])
        // A leading dash starts the range at 0, and a range excludes its end day, so its last
        // value is one millisecond before that day's midnight.
        assertEquals(0L, "-2020/12/15".getAsDateRanges().single().first)
        assertEquals(day, "-2020/12/15".getAsDateRanges().single().last + 1)
        assertFalse(listOf(0L until day).isContemporary())
        // Among all kinds only curfew is current, which matches the single generator entry in the
        // drawer.
        assertEquals(listOf(AttestationKind.curfew), AttestationKind.values().filter { it.isContemporary })
    }

    @Test
    fun reasonsAndDestinationAreSavedAndLoaded() {
        assertEquals(EnumSet.noneOf(Reason::class.java), loadReasons(context))
        EnumSet.of(Reason.sport, Reason.travail).save(context)
        assertEquals(EnumSet.of(Reason.travail, Reason.sport), loadReasons(context))
        // A stored string holding an unknown name and an empty segment loads only the known
        // reason; bad entries are skipped instead of failing the load.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("reasons", "sante-inconnu-").commit()
        assertEquals(EnumSet.of(Reason.sante), loadReasons(context))
        assertNull(loadDestinationTown(context))
        grenoble.save(context)
        assertEquals(grenoble, loadDestinationTown(context))
    }

    @Test
    fun generatingNeedsACompleteProfileFirst() {
        profile.copy(street = "").save(context)
        // Saved reasons preselect the matching radio button on the generator screen.
        EnumSet.of(Reason.famille).save(context)
        val activity = startApp()
        val view = activity.open(R.id.nav_generator_curfew).requireView()
        assertTrue(view.findViewWithTag<RadioButton>("famille").isChecked)
        assertNull(view.findViewWithTag<RadioButton>("sport")) // not a reason of this kind
        view.findViewWithTag<RadioButton>("sante").performClick()
        // Even with a reason chosen, the button stays disabled while the profile is incomplete.
        assertFalse(view.findViewById<Button>(R.id.generateButton).isEnabled)
        assertTrue(view.findViewById<TextView>(R.id.personalDataTextView).text.startsWith("Données personnelles incomplètes"))
        // The modify button leads to the profile screen, where the missing field can be filled.
        view.findViewById<Button>(R.id.personalDataModifyButton).performClick()
        idle()
        assertTrue(activity.screen() is ProfileFragment)
    }
}
