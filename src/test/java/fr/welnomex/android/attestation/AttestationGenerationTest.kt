/*
 * Runs attestation generation end to end with a complete profile saved beforehand. A test picks a
 * reason on a generator screen, presses generate and waits for the viewer. It then inspects the
 * files written under the attestations directory, the rendered form's pixels, the QR codes decoded
 * with ZXing, the PDF's page count, and the option menu's view, share and save actions. Other
 * tests cover leaving the screen during generation, shrinking a long address, and the
 * long-distance screen's need for a town.
 */
package fr.welnomex.android.attestation

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import com.github.chrisbanes.photoview.PhotoView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import fr.welnomex.android.R
import fr.welnomex.android.completeProfile
import fr.welnomex.android.chooseDepartment
import fr.welnomex.android.activities.MainActivity
import fr.welnomex.android.attestation.model.Attestation
import fr.welnomex.android.attestation.model.AttestationData
import fr.welnomex.android.attestation.model.AttestationKind
import fr.welnomex.android.attestation.model.Circumstances
import fr.welnomex.android.attestation.model.Reason
import fr.welnomex.android.frenchtowns.ui.TownDialogFragment
import fr.welnomex.android.forgetFileProviderRoots
import fr.welnomex.android.idle
import fr.welnomex.android.open
import fr.welnomex.android.personaldata.model.save
import fr.welnomex.android.row
import fr.welnomex.android.screen
import fr.welnomex.android.startApp
import fr.welnomex.android.viewer.AttestationFragment
import java.io.File
import java.util.EnumSet
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AttestationGenerationTest {
    private val context = RuntimeEnvironment.getApplication()

    init {
        // Cleared first so that content URIs built in this test point into this test's files
        // directory and not into one cached by an earlier test.
        forgetFileProviderRoots()
        completeProfile.save(context)
    }

    /**
     * Requires the button to be disabled until a reason is clicked, then waits for the screen to
     * switch to the PhotoView viewer and for the success toast.
     */
    private fun MainActivity.generate(reason: String) {
        val view = screen().requireView()
        val generate = view.findViewById<Button>(R.id.generateButton)
        assertFalse(generate.isEnabled)
        // Reason radio buttons are found by view tag, and the tag is the same word that appears
        // after Motifs in the QR text, such as animaux.
        view.findViewWithTag<RadioButton>(reason).performClick()
        assertTrue(generate.isEnabled)
        generate.performClick()
        idle { screen().requireView() is PhotoView }
        assertEquals("Attestation : générée", ShadowToast.getTextOfLatestToast())
    }

    private fun qrText(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // ZXing works on luminance: the pixels are copied as ARGB ints, binarised by
        // HybridBinarizer and decoded; the reader throws if it finds no code.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    /** Whether something dark is drawn in the box, on a form of light colours. */
    private fun Bitmap.inked(x: Int, y: Int, width: Int, height: Int) =
        (x until x + width).any { i -> (y until y + height).any { j -> Color.red(getPixel(i, j)) < 100 } }

    @Test
    fun curfewAttestationIsGeneratedFromTheProfileAndShownOnBothScreens() {
        val activity = startApp()
        assertTrue((activity.open(R.id.nav_qrcode).requireView() as TextView).text.startsWith("Pas encore d'attestation"))
        activity.open(R.id.nav_generator_curfew)
        activity.generate("animaux")

        val attestation = Attestation.getLatestAttestation(context)!!
        val files = context.filesDir.resolve("attestations").listFiles()!!.single()
        assertEquals(setOf("data.json", "attestation.png", "attestation.pdf", "qrcode.png"), files.list()!!.toSet())
        val form = BitmapFactory.decodeFile(files.resolve("attestation.png").path)
        // Size of the rendered form; the pixel boxes passed to inked below are positions on this
        // canvas.
        assertEquals(1644 to 2327, form.width to form.height)
        assertTrue(form.inked(340, 450, 400, 28)) // Marie Curie
        assertFalse(form.inked(340, 1000, 400, 28)) // an empty line of the form
        assertTrue(form.inked(204, 1664, 30, 28)) // the mark of "animaux"
        val text = attestation.template.getQRText(attestation.attestationData)
        assertTrue(text, text.contains("Nom: Curie") && text.endsWith("Motifs: animaux"))
        // The same QR text must decode from the 300 by 300 region cut out of the form and from the
        // separate qrcode.png.
        assertEquals(text, qrText(form.let { Bitmap.createBitmap(it, 1196, 1744, 300, 300) }))
        assertEquals(text, qrText(BitmapFactory.decodeFile(files.resolve("qrcode.png").path)))
        Loader.loadPDF(files.resolve("attestation.pdf")).use { assertEquals(2, it.numberOfPages) }

        val viewer = activity.screen().requireView() as PhotoView
        assertEquals(1644, (viewer.drawable).intrinsicWidth)
        val qr = activity.open(R.id.nav_qrcode).requireView() as ImageView
        assertEquals(text, qrText((qr.drawable as BitmapDrawable).bitmap))
        // The QR screen shows the 300-pixel code, the same size as the region cropped from the
        // form.
        assertEquals(300, qr.drawable.intrinsicWidth)
    }

    @Test
    fun leavingTheScreenWhileGeneratingKeepsTheAppRunning() {
        // Exceptions that reach this thread uncaught are collected instead of ending the run, so a
        // crash after the screen has gone shows up in crashes.
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        thread.setUncaughtExceptionHandler { _, e -> crashes += e } // what would stop the app on a phone
        val activity = startApp()
        try {
            activity.open(R.id.nav_generator_curfew).requireView().findViewWithTag<RadioButton>("sante").performClick()
            activity.screen().requireView().findViewById<Button>(R.id.generateButton).performClick()
            // Going back right after pressing generate leaves the generator screen while its work
            // is still running.
            activity.onBackPressedDispatcher.onBackPressed()
            // The toast is expected to appear even though the screen that started generation is
            // gone.
            idle { ShadowToast.getTextOfLatestToast() == "Attestation : générée" }
        } finally {
            thread.uncaughtExceptionHandler = handler // the thread serves the following tests too
        }
        assertEquals(emptyList<Throwable>(), crashes)
        assertTrue(activity.screen() is AttestationFragment)
    }

    @Test
    fun aLongAddressIsShrunkToItsLineOfTheForm() {
        val street = "Chemin de la Grande Rue des Trois Fontaines et du Vieux Moulin, lieu-dit Les Granges"
        // Circumstances takes the reasons, a date of 0 and no destination; only the long street
        // matters for this check.
        val data = AttestationData(completeProfile.copy(street = street), Circumstances(EnumSet.of(Reason.sante), 0, null), AttestationKind.original)
        // Generated straight from the model, with no screen involved, so that only the rendered
        // form is looked at.
        Attestation.create(context, data).generateAttestation()
        val form = Attestation.getLatestAttestation(context)!!.loadAttestationBitmap()
        // Ink is required at the start of the address line, so the shrunk text is still drawn
        // there.
        assertTrue(form.inked(410, 610, 400, 34))
        assertFalse(form.inked(1455, 600, 190, 50)) // right of the address line, which ends at 410 + 1044
    }

    @Test
    fun longDistanceAttestationOpensThroughItsDestinationAndNeedsATown() {
        val activity = startApp()
        // The drawer offers only the curfew generator, so the long-distance screen is reached
        // through the nav controller.
        NavHostFragment.findNavController(activity.screen()).navigate(R.id.nav_generator_longdistance)
        idle()
        val view = activity.screen().requireView()
        // The notice is visible because this kind's period is not current.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.notContemporaryTextView).visibility)
        assertEquals(context.getString(R.string.longdistance_attestation_explanation),
            view.findViewById<TextView>(R.id.attestationExplanationTextView).text.toString())
        view.findViewWithTag<RadioButton>("famille").performClick()
        assertFalse(view.findViewById<Button>(R.id.generateButton).isEnabled) // no town yet

        view.findViewById<EditText>(R.id.townEditText).performClick()
        idle()
        val dialog = activity.screen().parentFragmentManager.findFragmentByTag("townPicker") as TownDialogFragment
        // Waits for the towns of department 38 to load, then the search text narrows the list so
        // that Grenoble is the first row.
        val towns = dialog.requireView().chooseDepartment("38")
        dialog.requireView().findViewById<EditText>(R.id.townSearchEditText).setText("Gre")
        // row() creates and binds a view holder straight from the adapter, so the click goes
        // through the listener the adapter set on the row.
        towns.row(0).performClick()
        idle()
        assertEquals("Grenoble (38000)", view.findViewById<EditText>(R.id.townEditText).text.toString())

        view.findViewWithTag<RadioButton>("famille").performClick()
        view.findViewById<Button>(R.id.generateButton).performClick()
        idle { activity.screen().requireView() is PhotoView }
        val attestation = Attestation.getLatestAttestation(context)!!
        assertEquals("Grenoble", attestation.attestationData.circumstances.destination!!.name)
        val text = attestation.template.getQRText(attestation.attestationData)
        // The QR text carries the destination's name, its postcode and its department code in
        // brackets.
        assertTrue(text, text.contains(" vers Grenoble 38000 (38);"))
        val form = BitmapFactory.decodeFile(context.filesDir.resolve("attestations").listFiles()!!.single().resolve("attestation.png").path)
        assertTrue(form.inked(440, 905, 300, 25)) // Grenoble (38000)
    }

    @Test
    fun optionsMenuViewsSharesAndSavesTheLatestPdf() {
        val activity = startApp()
        val shadow = shadowOf(activity)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertFalse(menu.findItem(R.id.viewAttestationMenuItem).isEnabled)
        activity.open(R.id.nav_generator_curfew)
        activity.generate("travail")
        // Invalidating makes the activity rebuild the menu, so that its items reflect the new
        // attestation.
        activity.invalidateOptionsMenu()
        idle()
        assertTrue(menu.findItem(R.id.shareAttestationMenuItem).isEnabled)
        val pdf = context.filesDir.resolve("attestations").listFiles()!!.single().resolve("attestation.pdf")

        menu.performIdentifierAction(R.id.viewAttestationMenuItem, 0)
        val view = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The viewer URI goes through the app's FileProvider, and its path segments mirror
        // attestations, the attestation's directory and attestation.pdf.
        assertEquals(listOf("attestations", pdf.parentFile!!.name, "attestation.pdf"), view.data!!.pathSegments)
        assertEquals("fr.welnomex.android.fileprovider", view.data!!.authority)
        assertEquals("application/pdf", view.type)
        // Reading the URI back through the content resolver must return as many bytes as the file
        // holds.
        assertEquals(pdf.readBytes().size, context.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes().size })

        menu.performIdentifierAction(R.id.shareAttestationMenuItem, 0)
        val share = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertNotNull(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // Without the read grant, the receiving app could not open the shared URI.
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // checkActivities(true) makes starting an intent that no activity handles fail, so viewing
        // falls back to the no-activity toast; it is turned off again before saving.
        shadowOf(context).checkActivities(true)
        menu.performIdentifierAction(R.id.viewAttestationMenuItem, 0)
        assertEquals("Pas d'activité disponible pour cette action", ShadowToast.getTextOfLatestToast())
        shadowOf(context).checkActivities(false)

        menu.performIdentifierAction(R.id.saveAttestationMenuItem, 0)
        val create = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        val copy = File.createTempFile("copie", ".pdf")
        // Simulates the document picker answering with a temp file's URI; the PDF must then be
        // copied there byte for byte.
        shadow.receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        assertTrue(pdf.readBytes().contentEquals(copy.readBytes()))
        assertEquals("Copie réussie", ShadowToast.getTextOfLatestToast())
    }
}
