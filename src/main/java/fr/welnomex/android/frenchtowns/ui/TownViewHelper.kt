/*
 * Builds a town picker view: a department spinner, a search field and a list of that department's
 * towns, optionally showing each town's distance from a reference point. Choosing a department
 * loads its towns asynchronously and installs a fresh TownAdapter, seeded with the text already
 * typed. Each keystroke then narrows that adapter's visible range of the sorted towns. Tapping a
 * row writes the town into the shared selection LiveData, which also drives the bold highlight. An
 * existing selection preselects its department on creation.
 */
package fr.welnomex.android.frenchtowns.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fr.welnomex.android.R
import fr.welnomex.android.frenchtowns.model.Coords
import fr.welnomex.android.frenchtowns.model.DepartmentTowns
import fr.welnomex.android.frenchtowns.model.Departments
import fr.welnomex.android.frenchtowns.model.Town
import fr.welnomex.android.frenchtowns.model.distanceTo
import fr.welnomex.android.personaldata.model.loadPersonalData

import kotlin.math.ceil

/**
 * Helps in creating a view to pick a town, and handle its selection
 */
class TownViewHelper(val context: Context, inflater: LayoutInflater, container: ViewGroup?, val referenced:Boolean=false, referenceLocation:Coords?=null, val selection: MutableLiveData<Town>?=null) {

    companion object {
        //Todo: this interval mapping would deserve more sleek implementation
        val DISTANCE_COLORS = mapOf(0 until 15 to Color.GREEN, 15 until 20 to Color.YELLOW, 20 until Int.MAX_VALUE to 0xFFFF8000.toInt())
    }

    /**
     * Distances are shown only when referenced is true; an explicit location wins over the town
     * stored in personal data, and a null result hides the distance column.
     */
    val referenceLocation = if(referenced) referenceLocation ?: loadPersonalData(context)?.town?.location else null


    val view:View

    init {
        view =
            inflater.inflate(R.layout.fragment_town, container, false)
        val context = view.context

        // The spinner position indexes this same list, so the order must stay fixed for the
        // listener and the preselection lookup below.
        val departmentList = Departments.getInstance(context).departmentMap.values.toList()
        val departmentSpinner: Spinner = view.findViewById(R.id.departmentSpinner)
        val townRecyclerView: RecyclerView = view.findViewById(R.id.townRecyclerView)
        val townSearchEditText: EditText = view.findViewById(R.id.townSearchEditText)


        departmentSpinner.adapter =
            ArrayAdapter(view.context, android.R.layout.simple_list_item_1, departmentList)
        departmentSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                townRecyclerView.adapter = null
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val department = departmentList[position]
                // Each department change builds a new adapter rather than updating the old one, so
                // the current search text is reapplied here to keep the filter across departments.
                DepartmentTowns.asyncLoadFromAsset(
                    context,
                    department.code
                ) { townsList ->
                    val searchString = townSearchEditText.text.toString()
                    townRecyclerView.layoutManager = LinearLayoutManager(context)
                    townRecyclerView.adapter = townsList.let {
                        TownAdapter(it, this@TownViewHelper.referenceLocation, selection).apply {
                            // The range returned for the typed text becomes the window of
                            // sortedTowns that the list shows.
                            range = it.getPrefixRange(searchString)
                        }
                    }
                }
            }
        }
        townSearchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                (townRecyclerView.adapter as? TownAdapter)?.let {
                    // This does nothing until a department's towns have loaded and an adapter
                    // exists.
                    it.range = it.towns.getPrefixRange(s.toString())
                }
            }

        })

        // Preselection picks the first department whose code is a prefix of the selected town's
        // zip. setSelection fires onItemSelected, which loads that department's towns.
        val selectedTown = selection?.value
        if (selectedTown != null) {


            val townZip = selectedTown.zip
            val index =
                departmentList.indexOfFirst { townZip.startsWith(it.code) }

            departmentSpinner.setSelection(index)
        }
    }

    class TownAdapter(val towns:DepartmentTowns, val referenceLocation: Coords?, val selection: MutableLiveData<Town>?): RecyclerView.Adapter<TownAdapter.TownViewHolder>() {
        /**
         * This defaults to every town. Assigning it triggers a full refresh, because a new window
         * can change any row.
         */
        var range:IntRange = towns.sortedTowns.indices
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TownViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_town, parent, false)
            return  TownViewHolder(view)
        }

        override fun getItemCount(): Int {
            return range.count()
        }

        override fun onBindViewHolder(holder: TownViewHolder, position: Int) {
            // Rows are offset by the window start; for a range of 40..44, position 2 shows
            // sortedTowns[42].
            holder.update(position,towns.sortedTowns[range.first +  position])
        }

        inner class TownViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            val townTextView: TextView = view.findViewById(R.id.townTextView)
            val distanceTextView: TextView = view.findViewById(R.id.distanceTextView)

            fun update(position:Int, town:Town){
                // The listener is reset on every bind so it captures this row's town. The full
                // refresh moves the bold highlight off the previously selected row.
                view.setOnClickListener {
                    if (selection != null) {
                        selection.value = town
                        notifyDataSetChanged()
                    }
                }

                townTextView.text = "${town.name} (${town.zip})"
                townTextView.typeface = if (selection?.value == town) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                if(referenceLocation!=null) {
                    distanceTextView.visibility = View.VISIBLE
                    val location = town.location
                    // The distance is divided by 1000 and rounded up to whole km. For example,
                    // 12.3 becomes 13, which is green; 15.0 becomes 15, which is yellow; 20.2
                    // becomes 21, which is orange.
                    val distanceKm = ceil(if (location != null)
                        location.distanceTo(referenceLocation) / 1000.0
                    else
                        -1.0).toInt()

                    // The colour is the entry whose integer range contains the km value; 0 until
                    // 15 covers 0 to 14. Unlocated towns get no colour.
                    val distanceIndicatorColor = if(town.isLocated) DISTANCE_COLORS.entries.first { distanceKm in it.key }.value else Color.TRANSPARENT
                    // The value is right-aligned to four characters, so 7 shows as "   7 km" and
                    // an unlocated town as "   ? km".
                    distanceTextView.text = "${(if(town.isLocated) "${distanceKm}" else "?").padStart(4, ' ')} km"
                    distanceTextView.setBackgroundColor(distanceIndicatorColor)
                }
                else{
                    distanceTextView.visibility = View.GONE
                }
            }

        }

    }
}
