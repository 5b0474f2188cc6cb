/*
 * Shows and edits the generator service settings: whether it is on, three optional tones and the
 * home wifi name. Each handler loads the stored config from the context, saves a changed copy and
 * then calls refresh. refresh reads the config again, updates every control and starts
 * GeneratorService. Turning the service on goes through activate, either at once or after the
 * location permission answer. Tone boxes open a picker whose answer arrives in onActivityResult,
 * and the wifi dialog saves the name and refreshes this fragment through its target.
 */
package fr.welnomex.android.service

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.media.RingtoneManager.TYPE_ALARM
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import fr.welnomex.android.R
import fr.welnomex.android.utils.getWifiConnection
import fr.welnomex.android.utils.pickTone
import fr.welnomex.android.utils.WifiConnectionState

import android.app.Dialog

class GeneratorServiceFragment: Fragment(){
    companion object{

        /**
         * These codes go to pickTone and come back in onActivityResult, where they pick which tone
         * field gets the picked URI, so they must stay distinct.
         */
        const val NOTIFICATION_TONE_REQUEST_CODE = 1
        const val BATTERY_TONE_REQUEST_CODE = 2
        const val DURATION_TONE_REQUEST_CODE = 3
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_service, container, false)


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)




        // The raw text is read whole; the scrolling movement method below lets it scroll inside
        // the TextView, and onStart puts it back at the top.
        requireView().findViewById<TextView>(R.id.explanationTextView).text = resources.openRawResource(R.raw.service_explanation).bufferedReader().use { it.readText() }

        requireView().findViewById<TextView>(R.id.explanationTextView).movementMethod = ScrollingMovementMethod()

        // The click has already toggled the box, so isChecked is the wanted state; refresh at the
        // end reads the stored config and can set the box back.
        requireView().findViewById<CheckBox>(R.id.serviceCheckBox).setOnClickListener{
            if(!requireView().findViewById<CheckBox>(R.id.serviceCheckBox).isChecked){
                requireContext().loadGeneratorServiceConfig().copy(activated=false).save(requireContext())
            } else{
                // This copy is only used for the check below and is never saved; only activate
                // stores activated=true, so until then refresh shows the box unchecked.
                val config = requireContext().loadGeneratorServiceConfig().copy(activated=true)

                if(!config.isReallyActivated(requireActivity())){
                    // Request code 1 is not looked at; onRequestPermissionsResult calls activate
                    // for any answer.
                    requestPermissions(arrayOf(ACCESS_FINE_LOCATION),1)
                }else{
                    activate()
                }
            }
            refresh()
        }
        // Checking opens the picker with the current tone preselected, and the box keeps its tick
        // only if onActivityResult saves a tone; unchecking clears the tone at once.
        requireView().findViewById<CheckBox>(R.id.serviceToneCheckBox).setOnClickListener {
            val config = requireContext().loadGeneratorServiceConfig()
            if(requireView().findViewById<CheckBox>(R.id.serviceToneCheckBox).isChecked){
                pickTone("Choix de la notification sonore de génération d'attestation",
                    NOTIFICATION_TONE_REQUEST_CODE,
                    config.generationToneUri)
            } else {
                config.copy(generationTone=null).save(requireContext())
                refresh()
            }
        }

        requireView().findViewById<CheckBox>(R.id.batteryToneCheckBox).setOnClickListener {
            val config = requireContext().loadGeneratorServiceConfig()
            if(requireView().findViewById<CheckBox>(R.id.batteryToneCheckBox).isChecked){
                // The battery and duration pickers pass TYPE_ALARM, while the notification picker
                // passes no type.
                pickTone("Choix de l'alerte batterie faible",
                    BATTERY_TONE_REQUEST_CODE,
                    config.batteryToneUri , TYPE_ALARM)
            } else {
                config.copy(batteryTone=null).save(requireContext())
                refresh()
            }
        }

        requireView().findViewById<CheckBox>(R.id.durationToneCheckBox).setOnClickListener {
            val config = requireContext().loadGeneratorServiceConfig()
            if(requireView().findViewById<CheckBox>(R.id.durationToneCheckBox).isChecked){
                pickTone("Choix de l'alerte de durée 1h",
                    DURATION_TONE_REQUEST_CODE,
                    config.durationToneUri , TYPE_ALARM)
            } else {
                config.copy(durationTone=null).save(requireContext())
                refresh()
            }
        }

        requireView().findViewById<Button>(R.id.modifyNetworkButton).setOnClickListener{

            WifiNetworkDialogFragment().apply{
                // The target lets the dialog reach this fragment to call refresh after saving; its
                // request code is not read.
                setTargetFragment(this@GeneratorServiceFragment,1)
                show(this@GeneratorServiceFragment.parentFragmentManager,"wifiName")
            }
        }


    }



    override fun onStart() {
        super.onStart()
        requireView().findViewById<TextView>(R.id.explanationTextView).scrollY = 0

        refresh()

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // activate runs whether or not permission was granted; if getWifiConnection then reports
        // UNAUTHORIZED, the stored wifi name is cleared.
        activate()
    }

    class WifiNetworkDialogFragment : DialogFragment() {
        lateinit var initialName : String
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return activity?.let { activity ->
                val builder = AlertDialog.Builder(activity)
                // The field starts with the stored name; OK saves the text as typed, even when
                // empty, and cancel changes nothing.
                val text = EditText(requireContext()).also{it.setText(requireContext().loadGeneratorServiceConfig().wifiName)}
                builder.setTitle("Nom du réseau wifi domestique")
                    .setMessage("Indiquez le nom de votre réseau domestique (* peut se substituer à une suite de caractères)")
                    .setView(text)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        this.requireContext().loadGeneratorServiceConfig().copy(wifiName=text.text.toString()).save(this.requireContext())
                        (targetFragment as GeneratorServiceFragment).refresh()
                    }
                    .setNegativeButton(android.R.string.cancel) { _,_ -> dismiss()}
                builder.create()
            } ?: throw IllegalStateException("Activity cannot be null")
        }

    }

    /**
     * Saves activated=true together with a wifi name chosen by connection state: connected to
     * "Maison", it stores "Maison"; in any state other than CONNECTED or UNAUTHORIZED, the old
     * name stays.
     */
    fun activate(){
        val config = requireContext().loadGeneratorServiceConfig()
        val wifiConnection = requireContext().getWifiConnection()
        // Keep the stored name unless the current network is known, drop it when access is refused
        val wifiName = when(wifiConnection.state){
            WifiConnectionState.CONNECTED -> wifiConnection.ssid
            WifiConnectionState.UNAUTHORIZED -> null
            else -> config.wifiName
        }
        config.copy(activated=true, wifiName=wifiName).save(requireContext())

        refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result saves; after a cancel, the refresh below resets the tone box from the
        // stored config and unchecks it if no tone was stored.
        if(resultCode==Activity.RESULT_OK){
            val ringtone : Uri? = data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            val config = requireContext().loadGeneratorServiceConfig()
            val newConfig = when(requestCode){
                // A null picked URI (the silent choice) stores no tone, so its box reads as
                // unchecked.
                NOTIFICATION_TONE_REQUEST_CODE-> config.copy(generationTone=ringtone?.toString())
                BATTERY_TONE_REQUEST_CODE->config.copy(batteryTone=ringtone?.toString())
                DURATION_TONE_REQUEST_CODE->config.copy(durationTone=ringtone?.toString())
                else ->null
            }
            newConfig?.save(requireContext())
        }
        refresh()
    }

    /**
     * Every handler above ends here; all control states come from the stored config, never from
     * what the user last clicked.
     */
    fun refresh(){
        val config = requireContext().loadGeneratorServiceConfig()

        Log.v(GeneratorServiceFragment::class.java.name, "Loading the config "+config.toString())

        requireView().findViewById<CheckBox>(R.id.serviceCheckBox).isChecked = config.activated
        // A tone box is checked exactly when its tone string is stored.
        requireView().findViewById<CheckBox>(R.id.serviceToneCheckBox).isChecked = config.generationTone!=null
        requireView().findViewById<CheckBox>(R.id.batteryToneCheckBox).isChecked = config.batteryTone!=null
        requireView().findViewById<CheckBox>(R.id.durationToneCheckBox).isChecked = config.durationTone!=null

        val toggled = listOf<Button>(
            requireView().findViewById(R.id.serviceToneCheckBox),
            requireView().findViewById<Button>(R.id.batteryToneCheckBox),
            requireView().findViewById<Button>(R.id.durationToneCheckBox),
            requireView().findViewById<Button>(R.id.modifyNetworkButton)
        )
        for (b in toggled) {
               // These controls follow the service box, which was just set from config.activated.
               b.isEnabled = (requireView().findViewById<CheckBox>(R.id.serviceCheckBox)).isChecked
        }

        requireView().findViewById<TextView>(R.id.wifiNameTextView).text = config.wifiName ?: "non défini"

        // Like the controls above, the network button needs the service on; it needs location too.
        requireView().findViewById<Button>(R.id.modifyNetworkButton).isEnabled = config.activated &&
            requireContext().getWifiConnection().state != WifiConnectionState.UNAUTHORIZED

        // Runs on every onStart and after each change made here, whatever the activated flag says.
        GeneratorService.start(requireContext())

    }
}
