/*
 * Lets the user tick reasons and generate an attestation from the saved personal data. When the
 * view is created, one checkbox per Reason is added to the reasons container. Each box is tagged
 * with the reason's name and pre-checked from the saved reasons, and getCheckedReasons later finds
 * the boxes by that tag. refreshView sets the personal data text and whether the generate button
 * is enabled, and it runs on every checkbox click and every personal data reload. Personal data is
 * reloaded in onStart and, while the fragment is started, whenever the "personalData" preference
 * changes.
 */
package fr.welnomex.android.generation

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import fr.welnomex.android.R
import fr.welnomex.android.model.AttestationData
import fr.welnomex.android.model.PersonalData
import fr.welnomex.android.model.Reason
import fr.welnomex.android.model.loadPersonalData
import fr.welnomex.android.model.loadReasons
import fr.welnomex.android.model.save

import java.util.EnumSet

/**
 * Fragment letting the user pick the reasons and generate an attestation.
 */
class AttestationGeneratorFragment : Fragment() {
    companion object {
        const val PERSONAL_DATA_REQUEST_ID = 1;
    }

    /**
     * Null until refreshPersonalData first runs in onStart, and refreshView treats null the same
     * as invalid data.
     */
    var personalData: PersonalData? = null

    /**
     * Kept in a property so that onStop unregisters the same instance that onStart registered;
     * changes to any other key are ignored.
     */
    val prefListener = object: SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
            if (key == "personalData") {
                refreshPersonalData()
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_attestation_generator, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Add a checkbox for each possible reason
        val reasons = loadReasons(context!!)
        // Reason.values() fixes the checkbox order, and a reason missing from the saved set starts
        // unchecked.
        for (reason in Reason.values()) {
            CheckBox(context).apply {
                tag = reason.name
                text = reason.description
                isChecked = reason in reasons
                setOnClickListener {
                    refreshView()
                }
                // CheckBox has no requireView, so inside apply this resolves to the fragment's
                // view and the checkbox is added to the fragment's container.
                requireView()
                    .findViewById<LinearLayout>(R.id.reasonsContainer)
                    .addView(this)
            }
        }

        // "Modifier" button next to the personnal data
        requireView()
            .findViewById<Button>(R.id.personalDataModifyButton)
            .setOnClickListener {
                val action = AttestationGeneratorFragmentDirections.gotoProfileFromMain()
                findNavController().navigate(action)
            }

        // "Générer" button
        requireView()
            .findViewById<Button>(R.id.generateButton)
            .setOnClickListener {
                // Launch the async task
                val context = context!!
                // The data is built from the boxes checked at click time. execute returns at once,
                // so the reasons below are saved while generation may still be running.
                val data = AttestationData.create(context, getCheckedReasons())
                object: AttestationGeneratorTask(context) {

                    // Navigation to the result happens only when generation succeeded and this
                    // screen's view still exists; the task shows its toast either way.
                    override fun onPostExecute(result: AttestationTaskResult) {
                        // The base implementation also sends the new-attestation broadcast when no
                        // exception was captured.
                        super.onPostExecute(result)
                        if (result.generated && getView() != null) {
                            // Open the result fragment.
                            findNavController().navigate(
                                    AttestationGeneratorFragmentDirections.gotoAttestationFromMain())
                        }
                    }

                }.execute(data)

                // Store selected reasons as preference.
                getCheckedReasons().also { it.save(context) }
            }
    }

    private fun refreshView() {
        // Refresh the personnal data on the view
        requireView().apply {
            findViewById<TextView>(R.id.personalDataTextView).apply {
                text = if (personalData?.isValid() == true) personalData.toString()
                else "Données personnelles incomplètes\nCliquez sur modifier pour les indiquer"
            }
        }
        // "Générer" button enabled?
        requireView()
            .findViewById<Button>(R.id.generateButton).apply {
                // Enabled only with valid personal data and at least one checked reason; for
                // example, valid data with no box ticked leaves the button disabled.
                isEnabled =
                        personalData?.isValid() == true &&
                        getCheckedReasons().size > 0
            }
    }

    fun refreshPersonalData() {
        val context = context!!
        personalData = loadPersonalData(context)
        refreshView()
    }

    /**
     * Reloading before registering picks up changes made while the fragment was stopped, when no
     * listener was registered.
     */
    override fun onStart() {
        super.onStart()
        refreshPersonalData()

        // Observe SharedPreferences changes
        val context = context!!
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.registerOnSharedPreferenceChangeListener(prefListener)
    }

    override fun onStop() {
        super.onStop()

        // Stop observing SharedPreferences changes
        val context = context!!
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * A reason whose checkbox is missing or unchecked is left out, so the set is empty when
     * nothing is ticked; this needs the view to exist.
     */
    fun getCheckedReasons(): EnumSet<Reason> {
        return EnumSet.noneOf(Reason::class.java).apply {
            Reason.values().forEach { reason ->
                val checkbox = requireView()
                    .findViewById<LinearLayout>(R.id.reasonsContainer)
                    .findViewWithTag<CheckBox>(reason.name)
                if (checkbox?.isChecked == true) {
                    add(reason)
                }
            }
        }
    }

}
