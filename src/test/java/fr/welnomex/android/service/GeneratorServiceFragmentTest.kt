/*
 * Exercises the generator service settings screen. Activating the service asks for fine location,
 * and the answer decides whether the current Wi-Fi name is stored as the home network. Tone check
 * boxes open the system ringtone picker, and a dialog edits the network name. Each step is checked
 * on screen and in the stored GeneratorServiceConfig read back through loadGeneratorServiceConfig.
 */
package fr.welnomex.android.service

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fr.welnomex.android.R
import fr.welnomex.android.activities.MainActivity
import fr.welnomex.android.connectWifi
import fr.welnomex.android.idle
import fr.welnomex.android.open
import fr.welnomex.android.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GeneratorServiceFragmentTest {
    private val context = RuntimeEnvironment.getApplication()
    private val activity: MainActivity = startApp()
    /**
     * The activity is started and the service screen opened while the instance is built, so every
     * test begins on that screen.
     */
    private val screen = activity.open(R.id.nav_service) as GeneratorServiceFragment

    private fun box(id: Int) = activity.findViewById<CheckBox>(id)
    /**
     * The stored configuration is read afresh on each call, so assertions see what the screen last
     * wrote.
     */
    private fun config() = context.loadGeneratorServiceConfig()

    /** Answers the location permission request, as the system dialog would. */
    private fun answerPermission(granted: Boolean) {
        // Robolectric records the last permission request. Only fine location is expected, and the
        // answer goes back through onRequestPermissionsResult with the same request code.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // The permission is granted in the shadow before the callback, so any check made during
        // the callback already finds it held.
        if (granted) shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        idle()
    }

    @Test
    fun serviceIsActivatedWithTheHomeNetworkAndATonePicked() {
        assertTrue(activity.findViewById<TextView>(R.id.explanationTextView).text.startsWith("Le service de génération"))
        // Tone boxes start disabled while the service is off.
        assertFalse(box(R.id.serviceToneCheckBox).isEnabled)
        connectWifi("Maison")

        box(R.id.serviceCheckBox).performClick()
        answerPermission(granted = true)
        // With the permission granted, the connected network name Maison becomes the home network,
        // and the other config fields keep their defaults.
        assertEquals(GeneratorServiceConfig(activated = true, wifiName = "Maison"), config())
        assertTrue(box(R.id.serviceCheckBox).isChecked && box(R.id.serviceToneCheckBox).isEnabled)
        assertEquals("Maison", activity.findViewById<TextView>(R.id.wifiNameTextView).text.toString())
        // Activating also starts GeneratorService.
        assertEquals(GeneratorService::class.java.name, shadowOf(context).peekNextStartedService().component!!.className)

        box(R.id.durationToneCheckBox).performClick()
        // Ticking the box starts the system ringtone picker for a result, asking for alarm sounds.
        // The chosen URI is then returned through receiveResult as the picker would.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)
        assertEquals(RingtoneManager.TYPE_ALARM, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0))
        val tone = Uri.parse("content://media/internal/audio/media/12")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone))
        idle()
        assertEquals(tone, config().durationToneUri)
        assertTrue(box(R.id.durationToneCheckBox).isChecked)
        box(R.id.durationToneCheckBox).performClick()
        // Unticking drops the tone itself, so durationTone becomes null rather than being kept
        // unused.
        assertNull(config().durationTone)

        activity.findViewById<Button>(R.id.modifyNetworkButton).performClick()
        idle()
        // The dialog's custom container holds the EditText as its first child. The wildcard name
        // is stored exactly as typed.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0) as EditText).setText("Mais*")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Mais*", config().wifiName)
        assertEquals("Mais*", activity.findViewById<TextView>(R.id.wifiNameTextView).text.toString())

        box(R.id.serviceCheckBox).performClick()
        // Turning the service off keeps the network name, and the tone boxes are disabled again.
        assertEquals(GeneratorServiceConfig(activated = false, wifiName = "Mais*"), config())
        assertFalse(box(R.id.batteryToneCheckBox).isEnabled)
    }

    @Test
    fun refusedAccessActivatesWithoutAHomeNetwork() {
        GeneratorServiceConfig(wifiName = "Ancien").save(context)
        // The Wi-Fi shadow is told the app lacks Wi-Fi state access, so no current network name
        // can be read.
        shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setAccessWifiStatePermission(false)
        box(R.id.serviceCheckBox).performClick()
        // The box stays unticked while the permission request is pending.
        assertFalse(box(R.id.serviceCheckBox).isChecked) // until the answer comes
        answerPermission(granted = false)
        // A refusal still activates the service but clears the home network, including the
        // previously stored Ancien, and the modify button is disabled.
        assertEquals(GeneratorServiceConfig(activated = true, wifiName = null), config())
        assertEquals("non défini", activity.findViewById<TextView>(R.id.wifiNameTextView).text.toString())
        assertFalse(activity.findViewById<Button>(R.id.modifyNetworkButton).isEnabled)
    }
}
