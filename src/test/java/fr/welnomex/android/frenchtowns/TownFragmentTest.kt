/*
 * Checks the towns screen under Robolectric. A saved profile town of Lyon gives the point that
 * distances are measured from. Department 69 is then chosen, and typed prefixes narrow the list.
 * Each row's name, distance text and distance background colour are read back from the rows shown.
 */
package fr.welnomex.android.frenchtowns

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.EditText
import android.widget.TextView
import fr.welnomex.android.R
import fr.welnomex.android.chooseDepartment
import fr.welnomex.android.frenchtowns.model.Coords
import fr.welnomex.android.frenchtowns.model.Town
import fr.welnomex.android.open
import fr.welnomex.android.personaldata.model.PersonalData
import fr.welnomex.android.personaldata.model.save
import fr.welnomex.android.row
import fr.welnomex.android.startApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TownFragmentTest {
    @Test
    fun townsScreenNarrowsToATypedPrefixWithDistancesFromTheProfileTown() {
        // The profile is saved before the app starts, so the screen can take Lyon's coordinates as
        // the origin for every distance below.
        PersonalData(town = Town("Lyon", "69001", Coords(45.7578f, 4.832f))).save(RuntimeEnvironment.getApplication())
        val view = startApp().open(R.id.nav_towns).requireView()
        val towns = view.chooseDepartment("69")
        // 24 rows are expected for department 69 before any prefix is typed; the prefixes below
        // narrow this list.
        assertEquals(24, towns.adapter!!.itemCount)

        view.findViewById<EditText>(R.id.townSearchEditText).setText("vil")
        val rows = (0 until towns.adapter!!.itemCount).map { towns.row(it) }
        fun text(row: Int, id: Int) = rows[row].findViewById<TextView>(id)
        assertEquals(listOf("Villefranche-sur-Saône (69400)", "Villeurbanne (69100)"), rows.indices.map { text(it, R.id.townTextView).text.toString() })
        // Distances are padded to a fixed width of seven characters, so "  28 km" and "   5 km"
        // end in the same column. The 28 km row is expected to be orange and the 5 km row green.
        assertEquals("  28 km", text(0, R.id.distanceTextView).text.toString())
        assertEquals(0xFFFF8000.toInt(), (text(0, R.id.distanceTextView).background as ColorDrawable).color)
        assertEquals("   5 km", text(1, R.id.distanceTextView).text.toString())
        assertEquals(Color.GREEN, (text(1, R.id.distanceTextView).background as ColorDrawable).color)

        // Setting the text again replaces the prefix rather than extending it. The first row for
        // "L'" is 19 km away and is expected on yellow.
        view.findViewById<EditText>(R.id.townSearchEditText).setText("L'")
        assertEquals("  19 km", towns.row(0).findViewById<TextView>(R.id.distanceTextView).text.toString())
        assertEquals(Color.YELLOW, (towns.row(0).findViewById<TextView>(R.id.distanceTextView).background as ColorDrawable).color)
    }
}
