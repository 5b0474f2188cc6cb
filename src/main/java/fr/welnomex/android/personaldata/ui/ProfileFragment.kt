/*
 * Shows the profile form, fills it from stored PersonalData in onStart and writes what is typed
 * back in onStop. Text fields are bound by reflection: fieldMapping pairs PersonalData field names
 * with an EditText id and a companion validator derived from each name, and the validator drives
 * live error messages. Birth date and town are picked in dialog fragments that target this
 * fragment, and town lives in a property whose setter also updates its EditText.
 */
package fr.welnomex.android.personaldata.ui

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.tsongkha.spinnerdatepicker.DatePickerDialog
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder

import fr.welnomex.android.R
import fr.welnomex.android.frenchtowns.model.Town
import fr.welnomex.android.frenchtowns.ui.TownDialogFragment
import fr.welnomex.android.personaldata.model.PersonalData
import fr.welnomex.android.personaldata.model.loadPersonalData
import fr.welnomex.android.personaldata.model.save

import java.util.Calendar

class ProfileFragment : Fragment(), TownDialogFragment.OnTownSelectionListener {

    class BirthDateDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The same calendar is moved back 120 years between maxDate and minDate, so the range
            // runs from that date to today and the apply step must stay between the two calls.
            val calendar = Calendar.getInstance()
            // The picker's month is zero-based, hence month + 1 for setBirthDate, and the target
            // fragment must be a ProfileFragment or the cast throws.
            val dialog = SpinnerDatePickerDialogBuilder()
                .context(context)
                .showTitle(true)
                .showDaySpinner(true)
                .maxDate(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                )
                .apply { calendar.add(Calendar.YEAR, -120) }
                .minDate(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                )
                .callback(DatePickerDialog.OnDateSetListener { _, year, month, day ->
                    (targetFragment as ProfileFragment).setBirthDate(year, month + 1, day)
                })
                .build()
            return dialog
        }
    }

    /**
     * The setter mirrors the value into townEditText, or clears it for null, and throws if the
     * fragment has no view.
     */
    private var town: Town? = null
        set(value) {
            field = value;
            val townEditText = view!!.findViewById<EditText>(R.id.townEditText)
            townEditText.setText(value?.toString() ?: "")
        }

    /**
     * Built on first use, which must come after the fragment is attached because FieldInfo reads
     * resources. Keys are PersonalData's declared field names except town.
     */
    val fieldMapping: Map<String, FieldInfo> by lazy {
        PersonalData::class.java.declaredFields.map { it.name }.filter { it != "town" }
            .associate { it to FieldInfo(this, it) }
    }

    class FieldInfo(private val fragment: Fragment, val name: String) {
        /**
         * FieldInfo resolves its field, view id and validator once. The EditText is looked up in
         * the fragment's current view on each use, so a recreated view is the one filled and read.
         */
        val field = PersonalData::class.java.declaredFields.firstOrNull { it.name == name }
        /**
         * For "street" this looks up the id named streetEditText, and getIdentifier gives 0 when
         * no such id exists, leaving editText null.
         */
        val viewID =
            fragment.resources.getIdentifier("${name}EditText", "id", "fr.welnomex.android")
        val editText get() = fragment.view?.findViewById<EditText>(viewID)
        /**
         * For "birthDate" this finds the companion method isValidBirthDate.
         */
        val validator =
            PersonalData.Companion::class.java.methods.firstOrNull { it.name == "isValid" + name[0].toUpperCase() + name.substring(1) }

        init {
            // The data class's backing fields are private, so this is needed before field.get
            // reads them in the filledPersonalData setter.
            field?.isAccessible = true;
        }

        fun getEditTextValue() = editText!!.text.toString()

        fun installValidator() {
            // Runs from onViewCreated, before onStart loads data, so the setText calls during
            // loading already trigger the check and show errors for loaded values. Calling it
            // twice adds a second watcher.
            editText?.also { editText ->
                editText.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        editText.setError(validator!!.invoke(PersonalData.Companion, s.toString()) as String?)
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                })
            }
        }
    }

    fun getFieldValue(name : String) : String {
        return fieldMapping[name]!!.getEditTextValue()
    }

    /**
     * The getter rebuilds a PersonalData from the current texts and the town property, and the
     * setter writes each mapped field's value, read by reflection, into its EditText.
     */
    var filledPersonalData: PersonalData
        get() = PersonalData(
            firstName = getFieldValue("firstName"),
            lastName = getFieldValue("lastName"),
            birthDate = getFieldValue("birthDate"),
            birthPlace = getFieldValue("birthPlace"),
            street = getFieldValue("street"),
            town = town
        )
        set(value) {
            fieldMapping.forEach { entry ->
                entry.value.editText?.setText(entry.value.field?.get(value)?.toString())
            }
            town = value.town
        }

    override fun onStart() {
        super.onStart()
        // Loading in onStart and saving in onStop round-trips the form through shared preferences
        // each time the fragment starts or stops.
        filledPersonalData = loadPersonalData(context!!)
    }

    override fun onStop() {
        super.onStop()
        filledPersonalData.save(context!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fieldMapping.values.forEach { it.installValidator() }
        val birthDateEditText = view.findViewById<EditText>(R.id.birthDateEditText)
        birthDateEditText.setOnClickListener {
            BirthDateDialogFragment().also { dialog ->
                dialog.setTargetFragment(this, 1)
                dialog.show(
                    fragmentManager!!,
                    "birthDatePicker"
                )
            }
        }
        val townEditText = view.findViewById<EditText>(R.id.townEditText)
        townEditText.setOnClickListener {
            TownDialogFragment().also { dialog ->
                dialog.arguments = bundleOf("selection" to town)
                dialog.setTargetFragment(this, 2)
                dialog.show(fragmentManager!!, "townPicker")
            }
        }
    }

    fun setBirthDate(year: Int, month: Int, day: Int) {
        val birthDateEditText = view!!.findViewById<EditText>(R.id.birthDateEditText)
        // Writes day/month/year with two-digit day and month: (1990, 3, 5) gives "05/03/1990",
        // which isValidBirthDate parses back as day 5, month 3, and the text watcher then checks
        // it.
        birthDateEditText.setText(
            "${day.toString().padStart(2, '0')}/${month.toString().padStart(2, '0')}/${year}"
        )
    }

    override fun onTownSelected(town: Town?) {
        this.town = town;
    }


}
