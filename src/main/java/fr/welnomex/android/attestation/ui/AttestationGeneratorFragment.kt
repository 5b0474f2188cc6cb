/*
 * Lets the user pick a reason and, when the attestation kind needs one, a destination town, then
 * builds an attestation and opens it. The reason radio buttons are created at runtime from the
 * kind's valid reasons, and each is tagged with the reason's name so that later lookups can find
 * it. refreshView is called after every change, from reason clicks, town selection and personal
 * data reloads. It redraws the summary and enables the generate button. Personal data is reloaded
 * in onStart and again whenever the "personalData" preference changes while the fragment is
 * started.
 */
package fr.welnomex.android.attestation.ui

import android.os.Bundle
import android.preference.PreferenceManager
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Checkable
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import fr.welnomex.android.R
import fr.welnomex.android.attestation.model.AttestationData
import fr.welnomex.android.attestation.model.AttestationKind
import fr.welnomex.android.attestation.model.Reason
import fr.welnomex.android.attestation.model.loadDestinationTown
import fr.welnomex.android.attestation.model.loadReasons
import fr.welnomex.android.attestation.model.save
import fr.welnomex.android.attestation.task.makeAttestation
import fr.welnomex.android.frenchtowns.model.Town
import fr.welnomex.android.frenchtowns.ui.TownDialogFragment
import fr.welnomex.android.personaldata.model.PersonalData
import fr.welnomex.android.personaldata.model.loadPersonalData

import java.util.EnumSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AttestationGeneratorFragment : Fragment(), TownDialogFragment.OnTownSelectionListener {
    /**
     * Set in onCreate before any view exists, so every view-building method can read it.
     */
    lateinit var attestationKind: AttestationKind
    /**
     * Null until a town is loaded or picked; the town is only required when the kind's template
     * names a destination town.
     */
    var destination: Town? = null
    var personalData: PersonalData? = null

    companion object {
        const val TOWN_REQUEST_ID = 1
    }

    /**
     * Kept in a field because SharedPreferences holds its listeners weakly, and a listener created
     * inline could be collected while it is still registered.
     */
    val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        if (key == "personalData") {
            refreshPersonalData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to the first contemporary kind, or to longDistance if no kind is
        // contemporary.
        val defaultAttestationKind = AttestationKind.values().find { it.isContemporary } ?: AttestationKind.longDistance
        // The argument must match an AttestationKind constant name exactly, since valueOf throws
        // on an unknown name.
        attestationKind = AttestationKind.valueOf(arguments?.getString("attestationKind", defaultAttestationKind.name) ?: defaultAttestationKind.name)
    }

    /**
     * Looks up a view for every Reason, not only the valid ones. Reasons with no button here give
     * a null view, which is not Checkable, so they are skipped.
     */
    internal fun getCheckedReasons() : EnumSet<Reason> {
        val reasons = EnumSet.noneOf(Reason::class.java)
        for (reason in Reason.values()) {
            val view = view!!
                .findViewById<LinearLayout>(R.id.reasonsContainer)
                .findViewWithTag<View>(reason.name)
            if (view is Checkable && view.isChecked) {
                reasons.add(reason)
            }
        }
        return reasons
    }

    private fun refreshView() {
        view!!.findViewById<TextView>(R.id.personalDataTextView).text = if (personalData?.isValid == true) personalData.toString() else "Données personnelles incomplètes\nCliquez sur modifier pour les indiquer"

        // An empty destinationTown in the template means no town is needed, so a null destination
        // still passes. With a non-empty one, the destination must be set.
        val townOk = attestationKind.template.destinationTown.isEmpty() || destination != null

        val generateButton = view!!.findViewById<Button>(R.id.generateButton)
        // All three conditions must hold. For example, valid data and a checked reason still leave
        // the button disabled if the template needs a town and destination is null.
        generateButton.isEnabled = personalData?.isValid == true && getCheckedReasons().size > 0 && townOk

        val townEditText = view!!.findViewById<EditText>(R.id.townEditText)
        townEditText.setText(destination?.toString() ?: "")
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_attestation_generator, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val saved = loadReasons(requireContext())
        // The RadioGroup allows only one checked button, so the returned set normally holds at
        // most one reason.
        val radios = RadioGroup(requireContext())
        radios.orientation = LinearLayout.VERTICAL
        for (reason in attestationKind.validReasons) {
            val radioButton = RadioButton(context)
            radioButton.tag = reason.name
            radioButton.text = reason.description
            radioButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    refreshView()
                }
            })
            radios.addView(radioButton)
        }
        getView()!!.findViewById<LinearLayout>(R.id.reasonsContainer).addView(radios)

        for (reason in saved) {
            // Saved reasons that are not valid for this kind have no tagged button, and the safe
            // call skips them.
            radios.findViewWithTag<RadioButton>(reason.name)?.isChecked = true
        }

        // Not drawn here: onStart follows this method and calls refreshPersonalData, which calls
        // refreshView and shows the town.
        destination = loadDestinationTown(requireContext())

        getView()!!.findViewById<Button>(R.id.personalDataModifyButton).setOnClickListener {
            val action = AttestationGeneratorFragmentDirections.gotoProfile()
            findNavController().navigate(action)
        }

        getView()!!.findViewById<Button>(R.id.generateButton).setOnClickListener {
            // create may return null, in which case the let below produces null and no navigation
            // happens.
            val data = AttestationData.create(requireContext(), attestationKind, getCheckedReasons(), destination)
            // The coroutine is not tied to the fragment's lifecycle, so the attestation is still
            // made if the user leaves this screen; navigation only happens while its view exists.
            CoroutineScope(Dispatchers.Main).launch {
                val made = data?.let { makeAttestation(it, requireContext()) }
                if (made?.generated == true && getView() != null) {
                    val action = AttestationGeneratorFragmentDirections.gotoAttestation()
                    findNavController().navigate(action)
                }
            }
            // Persists the selection so that the next onViewCreated can re-check it.
            getCheckedReasons().save(requireContext())
        }

        val townContainer = getView()!!.findViewById<LinearLayout>(R.id.townContainer)
        // Hides the town picker exactly when refreshView treats the town as not required.
        townContainer.visibility = if (attestationKind.template.destinationTown.isEmpty()) View.GONE else View.VISIBLE

        getView()!!.findViewById<EditText>(R.id.townEditText).setOnClickListener {
            val fragment = TownDialogFragment().apply {
                // Passes the current destination so the dialog can show it as selected. The result
                // comes back through onTownSelected via the target fragment.
                arguments = bundleOf("selection" to destination, "referenced" to true)
                setTargetFragment(this@AttestationGeneratorFragment, TOWN_REQUEST_ID)
            }
            fragment.show(parentFragmentManager, "townPicker")
        }

        val attestationExplanationTextView = getView()!!.findViewById<TextView>(R.id.attestationExplanationTextView)
        attestationExplanationTextView.setText(attestationKind.explanation)

        val notContemporaryTextView = getView()!!.findViewById<TextView>(R.id.notContemporaryTextView)
        notContemporaryTextView.visibility = if (attestationKind.isContemporary) View.GONE else View.VISIBLE
    }

    override fun onTownSelected(town: Town?) {
        // A null town clears the destination and disables generation when a town is needed, but
        // only a non-null town is saved.
        destination = town
        if (town != null) {
            town.save(requireContext())
        }
        refreshView()
    }

    fun refreshPersonalData() {
        personalData = loadPersonalData(requireContext())
        refreshView()
    }

    /**
     * Reloading on every start picks up personal data edited on the profile screen while this
     * fragment was stopped.
     */
    override fun onStart() {
        super.onStart()
        refreshPersonalData()
        // Registered only between onStart and onStop, so preference changes made while stopped are
        // caught by the reload above instead.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(prefListener)
    }

    override fun onStop() {
        super.onStop()
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(prefListener)
    }
}
