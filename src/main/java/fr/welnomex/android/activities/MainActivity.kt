/*
 * Hosts the navigation graph inside a drawer, treating each drawer destination and each
 * attestation generator destination as top level. onCreate wires the toolbar, drawer and
 * controller, then starts GeneratorService. It next appends a drawer entry for each contemporary
 * AttestationKind and routes the launching intent through manageIntent, which onNewIntent also
 * uses. The options menu acts on the latest stored attestation: it can view it, share it, or save
 * it through a document-creation request that onActivityResult finishes by copying the PDF.
 * onStart and onStop flip SoundPlayer.active to false while the activity is started and back to
 * true after it stops.
 */
package fr.welnomex.android.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.navigation.NavigationView
import fr.welnomex.android.BuildConfig
import fr.welnomex.android.R
import fr.welnomex.android.attachments.model.Attachments
import fr.welnomex.android.attestation.model.Attestation
import fr.welnomex.android.attestation.model.AttestationKind
import fr.welnomex.android.attestation.ui.AttestationGeneratorFragmentDirections
import fr.welnomex.android.service.GeneratorService
import fr.welnomex.android.utils.SoundPlayer
import java.io.IOException

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * onActivityResult uses this code to recognise the result of the save-document request.
         */
        const val CREATE_PDF_REQUEST_CODE = 1
    }

    private lateinit var appBarConfiguration: AppBarConfiguration
    private val baseTopLevelDestinations = setOf(
            R.id.nav_attestation,
            R.id.nav_qrcode,
            R.id.nav_towns,
            R.id.nav_profile,
            R.id.nav_attachments,
            R.id.nav_service,
            R.id.nav_about)
    /**
     * This covers every AttestationKind, contemporary or not, while addGeneratorsToMenu only adds
     * contemporary ones to the drawer.
     */
    private val generatorNavIds = AttestationKind.values().map { it.navId }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navigationView: NavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration.Builder(
                (generatorNavIds.toSet() + baseTopLevelDestinations))
                .setOpenableLayout(drawerLayout)
                .setFallbackOnNavigateUpListener { false }
                .build()
        // The fallback listener returns false. When the controller cannot go up,
        // onSupportNavigateUp therefore falls through to the superclass.
        setupActionBarWithNavController(navController, appBarConfiguration)
        navigationView.setupWithNavController(navController)

        val headerView = navigationView.getHeaderView(0)
        // Sets the first header view's title to the app name plus the version name, for example
        // "App 1.2".
        headerView.findViewById<TextView>(R.id.drawerTitle).text = getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME

        // restart attestation generation service
        GeneratorService.start(this)

        // The new items use each kind's navId as their item id, so the listener that
        // setupWithNavController installed can navigate to the matching destination.
        addGeneratorsToMenu()
        // A non-null savedInstanceState means the activity is being recreated. Passing
        // restart=true stops the same intent from navigating again or adding its attachments
        // twice.
        manageIntent(intent, savedInstanceState != null)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(this::class.java.name, "Received intent: $intent")
        // Null intents are ignored. restart keeps its false default, so each new intent is acted
        // on.
        intent?.let { manageIntent(it) }
    }

    private fun manageIntent(intent: Intent, restart: Boolean = false) {
        Log.d(this::class.java.name, "Manage intent: $intent")
        val navController = findNavController(R.id.nav_host_fragment)
        val navAction = AttestationGeneratorFragmentDirections.gotoAttestation()
        // Only whether the "goto" extra is present matters, not its value, with -1 as the default.
        // goto=0 navigates, while a missing extra reads as -1 and does nothing.
        if (intent.getIntExtra("goto", -1) != -1 && !restart)
            navController.navigate(navAction)
        // This check does not depend on the goto check. A SEND intent that also carries goto
        // navigates twice and ends on the attachments screen.
        if (intent.action in listOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE) && !restart) {
            Attachments().addAttachments(this, intent)
            navController.navigate(AttestationGeneratorFragmentDirections.gotoAttachments())
        }
    }

    private fun addGeneratorsToMenu() {
        val navigationView: NavigationView = findViewById(R.id.nav_view)
        val menu = navigationView.menu

        val generators = AttestationKind.values().filter { it.isContemporary }

        for (generator in generators) {
            // Group 0 and order 0 for each item. The title is "Créer " followed by the kind's
            // usual name string.
            menu.add(0, generator.navId, 0, "Créer ${getString(generator.usualName)}")
        }
    }

    override fun onStart() {
        super.onStart()
        SoundPlayer.active = false
    }

    override fun onStop() {
        super.onStop()
        SoundPlayer.active = true
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // With an openable layout, navigateUp at a top-level destination opens the drawer instead
        // of going back.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.options, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The three attestation actions are enabled only when a latest attestation exists, and
        // disabled otherwise.
        val attestation = Attestation.getLatestAttestation(this)
        listOf(R.id.viewAttestationMenuItem, R.id.shareAttestationMenuItem, R.id.saveAttestationMenuItem).forEach { menuId ->
            menu?.findItem(menuId)?.isEnabled = attestation != null
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val attestation = Attestation.getLatestAttestation(this)

        // View and share are skipped when there is no attestation, yet still report the item as
        // handled. Unknown ids return false so other handlers can take them.
        when (item.itemId) {
            R.id.viewAttestationMenuItem -> {
                attestation?.launchPDFIntent(this, Intent.ACTION_VIEW)
            }
            R.id.shareAttestationMenuItem -> {
                attestation?.launchPDFIntent(this, Intent.ACTION_SEND)
            }
            R.id.saveAttestationMenuItem -> {
                saveAttestation()
            }
            else -> {
                return false
            }
        }
        return true
    }

    fun saveAttestation() {
        // Lets the user pick a destination for a PDF. The chosen URI comes back in data.data.
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/pdf")
        startActivityForResult(intent, CREATE_PDF_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CREATE_PDF_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A cancelled request or a missing URI does nothing. An IOException from the copy is
            // logged and shown in a toast with the exception text.
            data?.data?.also { path ->
                val attestation = Attestation.getLatestAttestation(this)
                try {
                    attestation?.copyPDFAttestation(path)
                    Toast.makeText(this, "Copie réussie", Toast.LENGTH_LONG).show()
                } catch (e: IOException) {
                    Log.e(this::class.java.name, "Error while copying", e)
                    Toast.makeText(this, "Erreur lors de la copie: $e", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
