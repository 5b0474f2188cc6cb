/*
 * Shows an editable profile form whose text fields are bound to PersonalData attributes by
 * reflection. Each declared attribute name is paired with an EditText whose id is "<name>EditText"
 * and with a companion validator named "isValid<Name>". On start the saved data is loaded and
 * written into the fields, and on stop the fields are read back into a PersonalData and saved.
 * After every text change, a field's validator sets that field's error message. Tapping the birth
 * date field opens a spinner date picker whose choice is written back as day/month/year.
 */
package fr.welnomex.android.profile

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder
import fr.welnomex.android.R
import fr.welnomex.android.model.PersonalData
import fr.welnomex.android.model.loadPersonalData
import fr.welnomex.android.model.save
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Calendar

class ProfileFragment : Fragment() {

    /**
     * Resolves one attribute name to its Java field, its view id and its validator; a lookup that
     * finds nothing leaves null, and getIdentifier gives id 0.
     */
    class FieldInfo(private val fragment: Fragment, val name: String) {
        val field: Field? = PersonalData::class.java.declaredFields.find { it.name == name }
        val viewID = fragment.resources.getIdentifier("${name}EditText", "id", "fr.welnomex.android")
        /**
         * Looked up in the fragment's current view on each use, so a recreated view is the one
         * filled and read; null while there is no view.
         */
        val editText: EditText? get() = fragment.view?.findViewById(viewID)
        // Validators live on the PersonalData companion, named isValid<Field>
        val validator: Method? = PersonalData.javaClass.methods.find { it.name == "isValid${name[0].toUpperCase()}${name.substring(1)}" }

        /**
         * Reads through editText with !!, so this throws whenever the fragment has no view.
         */
        val editTextValue: String
            get() {
                return editText!!.text.toString()
            }

        fun installValidator() {
            val text = editText
            text?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // The validator is invoked with the companion object as receiver; a null
                    // result clears the error, and any string is shown as the error.
                    text.error = (validator!!.invoke(PersonalData, s.toString()) as String?)
                }

            })
        }

        /**
         * Lets the setter of filledPersonalData read the attribute values reflectively.
         */
        init {
            field?.isAccessible = true
        }
    }

    // We use a map to ease subsequent access to attributes. Important: UI elements ID must match attribute
    // names in PersonalData class.
    val fieldMapping by lazy {
        PersonalData::class.java.declaredFields.map { it.name }.associateWith {
            FieldInfo(
                this,
                it
            )
        }
    }

    fun getFieldValue(name: String): String {
        return fieldMapping[name]!!.editTextValue
    }

    var filledPersonalData: PersonalData
        get() {
            // Arguments follow the PersonalData constructor order, each read from the EditText of
            // the same name.
            return PersonalData(
                getFieldValue("firstName"),
                getFieldValue("lastName"),
                getFieldValue("birthDate"),
                getFieldValue("birthPlace"),
                getFieldValue("street"),
                getFieldValue("city"),
                getFieldValue("zipcode"))
        }
        set(value) {
            // Attributes with no matching view are skipped, because editText is null for them.
            fieldMapping.forEach { (_, fi) -> fi.editText?.setText(fi.field?.get(value)?.toString()) }
        }

    override fun onStart() {
        super.onStart()
        // This runs after onViewCreated, so the watchers are already installed and the loaded
        // values get validated as they are set.
        filledPersonalData = loadPersonalData(context!!)
    }

    override fun onStop() {
        super.onStop()
        // Saving on stop persists edits each time the fragment leaves the screen.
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

    class BirthDateDialogFragment : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = SpinnerDatePickerDialogBuilder()
            val calendar = Calendar.getInstance()

            dialog.context(context)
            dialog.showTitle(true)
            dialog.showDaySpinner(true)

            dialog.maxDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            // The lower bound reuses the same calendar moved back 120 years, so it falls on the
            // same day and month as today.
            calendar.add(Calendar.YEAR, -120)
            dialog.minDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

            // Calendar months start at 0, so picking January passes 1 to setBirthDate.
            dialog.callback { _, year, monthOfYear, dayOfMonth ->
                (targetFragment as ProfileFragment).setBirthDate(year, monthOfYear + 1, dayOfMonth)
            }

            return dialog.build()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fieldMapping.forEach { (_, fi) -> fi.installValidator() }
        requireView().findViewById<EditText>(R.id.birthDateEditText).setOnClickListener {
            val newFragment = BirthDateDialogFragment()
            // Making this fragment the target lets the dialog's callback reach setBirthDate.
            newFragment.setTargetFragment(this, 1)
            newFragment.show(fragmentManager!!, "birthDatePicker")
        }
    }

    fun setBirthDate(year: Int, month: Int, day: Int) {
        // Day and month are zero-padded, so 7, 3, 1990 becomes "07/03/1990".
        requireView().findViewById<EditText>(R.id.birthDateEditText).setText("${day.toString().padStart(2, '0')}/${month.toString().padStart(2, '0')}/$year")
    }
}
