/*
 * Checks that the about screen renders the markdown readme and licence into one TextView, with
 * markdown syntax stripped, a single clickable link and link navigation enabled.
 */
package fr.welnomex.android.about

import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.widget.TextView
import fr.welnomex.android.R
import fr.welnomex.android.open
import fr.welnomex.android.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutFragmentTest {
    @Test
    fun aboutShowsTheReadmeAndLicenceRenderedWithLinks() {
        val about = startApp().open(R.id.nav_about).requireView() as TextView
        val text = about.text.toString()
        assertTrue(text, text.startsWith("Attestation de déplacement\n"))
        assertTrue(text.contains("Licence\n") && text.contains("Aucune licence"))
        // Heading hashes or link brackets left in the text would mean the markdown was shown raw
        // rather than rendered.
        assertFalse(text.contains("#") || text.contains("]("))
        val links = (about.text as Spanned).getSpans(0, text.length, URLSpan::class.java)
        assertEquals("https://www.service-public.fr/", links.single().url)
        // Without LinkMovementMethod the URLSpan would still be drawn, but taps on it would not
        // open it.
        assertTrue(about.movementMethod is LinkMovementMethod)
    }
}
