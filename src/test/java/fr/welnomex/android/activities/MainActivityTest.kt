/*
 * Drives the navigation drawer of a freshly started main activity. It checks the menu's items and
 * their order, and the label of the one generator entry still in its period. It also checks that
 * choosing each entry shows the matching fragment class, with that entry's id as the nav
 * controller's current destination.
 */
package fr.welnomex.android.activities

import com.google.android.material.navigation.NavigationView
import fr.welnomex.android.R
import fr.welnomex.android.about.AboutFragment
import fr.welnomex.android.attachments.ui.AttachmentsFragment
import fr.welnomex.android.attestation.ui.AttestationGeneratorFragment
import fr.welnomex.android.frenchtowns.ui.TownFragment
import fr.welnomex.android.open
import fr.welnomex.android.personaldata.ui.ProfileFragment
import fr.welnomex.android.service.GeneratorServiceFragment
import fr.welnomex.android.startApp
import fr.welnomex.android.viewer.AttestationFragment
import fr.welnomex.android.viewer.QRCodeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun drawerListsEachScreenAndTheContemporaryGeneratorsAndOpensThem() {
        val activity = startApp()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        val screens = linkedMapOf(
            R.id.nav_attestation to AttestationFragment::class,
            R.id.nav_qrcode to QRCodeFragment::class,
            R.id.nav_towns to TownFragment::class,
            R.id.nav_profile to ProfileFragment::class,
            R.id.nav_attachments to AttachmentsFragment::class,
            R.id.nav_service to GeneratorServiceFragment::class,
            R.id.nav_about to AboutFragment::class,
            // only the curfew period is still open
            R.id.nav_generator_curfew to AttestationGeneratorFragment::class
        )
        // linkedMapOf keeps insertion order, so this compares the drawer order exactly; an extra
        // or missing item fails as well.
        assertEquals(screens.keys.toList(), (0 until menu.size()).map { menu.getItem(it).itemId })
        assertEquals("Créer attestation de couvre-feu", menu.findItem(R.id.nav_generator_curfew).title.toString())

        // Entries are opened last to first, so the loop ends on the attestation screen, whose
        // toolbar title is checked after the loop.
        for ((id, screen) in screens.entries.reversed()) {
            val fragment = activity.open(id)
            assertTrue("$id shows ${fragment::class}", screen.isInstance(fragment))
            // The current destination id must equal the menu item id, which ties each drawer item
            // to a destination of the same id in the navigation graph.
            assertEquals(id, fragment.findNavControllerId())
        }
        assertEquals("Attestation", activity.supportActionBar!!.title)
    }

    private fun androidx.fragment.app.Fragment.findNavControllerId() =
        androidx.navigation.fragment.NavHostFragment.findNavController(this).currentDestination?.id
}
