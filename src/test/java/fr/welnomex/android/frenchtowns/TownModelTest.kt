/*
 * Checks the town and department model without Android. It covers prefix lookup over a
 * department's sorted towns, parsing of semicolon-separated town lines and comma-separated
 * department lines, and distances between coordinates. getPrefixRange returns indices into
 * sortedTowns, so the names helper maps them back to names before comparing.
 */
package fr.welnomex.android.frenchtowns

import fr.welnomex.android.frenchtowns.model.Coords
import fr.welnomex.android.frenchtowns.model.Department
import fr.welnomex.android.frenchtowns.model.DepartmentTowns
import fr.welnomex.android.frenchtowns.model.Departments
import fr.welnomex.android.frenchtowns.model.Town
import fr.welnomex.android.frenchtowns.model.distanceTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TownModelTest {
    /**
     * Every town built here shares one zip and has no coordinates, so only the name decides the
     * order, and a distance to such a town is NaN.
     */
    private fun town(name: String) = Town(name, "69000", null)
    private val towns = DepartmentTowns(sequenceOf("Lyon", "Anse", "Bron", "Brignais", "Villeurbanne").map(::town))

    private fun names(prefix: String) = towns.getPrefixRange(prefix).map { towns.sortedTowns[it].name }

    @Test
    fun prefixRangeCoversTheTownsStartingWithThePrefixWhateverItsCase() {
        // An empty prefix covers the whole list, which comes back sorted by name although it was
        // given in another order.
        assertEquals(listOf("Anse", "Brignais", "Bron", "Lyon", "Villeurbanne"), names(""))
        assertEquals(listOf("Brignais", "Bron"), names("br"))
        assertEquals(listOf("Bron"), names("BRO"))
        assertEquals(listOf("Anse"), names("a"))
        assertEquals(listOf("Villeurbanne"), names("Villeurbanne"))
        // Bz falls between existing names, Aa falls before all of them and Zut after all of them.
        // Each must give an empty range rather than a neighbouring town.
        assertEquals(emptyList<String>(), names("Bz"))
        assertEquals(emptyList<String>(), names("Aa"))
        assertEquals(emptyList<String>(), names("Zut"))
        assertTrue(DepartmentTowns(emptySequence()).getPrefixRange("a").isEmpty())
        // homonyms, and names whose order changes with case
        val rhone = DepartmentTowns(((1..9).map { Town("Lyon", "6900$it", null) } + listOf("Saint-Jean-De-Touslas", "Saint-Jean-d'Ardières").map(::town)).asSequence())
        assertEquals(9, rhone.getPrefixRange("lyon").count())
        assertEquals(listOf("Saint-Jean-d'Ardières"), rhone.getPrefixRange("Saint-Jean-d'").map { rhone.sortedTowns[it].name })
    }

    @Test
    fun townLinesNeedANameAndZipAndMayLackCoordinates() {
        // Fields are split on semicolons as name, zip, latitude and longitude. Missing or
        // unparsable coordinates leave coords null but keep the town, while fewer than two fields
        // give null.
        assertEquals(Town("Lyon", "69001", Coords(45.5f, 4.25f)), DepartmentTowns.loadFromLine("Lyon;69001;45.5;4.25"))
        assertEquals(Town("Lyon", "69001", null), DepartmentTowns.loadFromLine("Lyon;69001"))
        assertEquals(Town("Lyon", "69001", null), DepartmentTowns.loadFromLine("Lyon;69001;nord;4.25"))
        assertNull(DepartmentTowns.loadFromLine("Lyon"))
        assertNull(DepartmentTowns.loadFromLine("  "))
    }

    @Test
    fun departmentLinesNeedFiveFields() {
        // The second comma field, 84, is not kept in the Department; the other four fields are
        // kept in their order.
        assertEquals(Department("69", "Rhône", "69123", "Auvergne-Rhône-Alpes"),
            Departments.loadFromLine("69,84,Rhône,69123,Auvergne-Rhône-Alpes"))
        assertNull(Departments.loadFromLine("69,84,Rhône,69123"))
        assertNull(Departments.loadFromLine(""))
        val departments = Departments(sequenceOf("2B,94,Haute-Corse,2B033,Corse", "01,84,Ain,01053,Auvergne-Rhône-Alpes")
            .mapNotNull(Departments::loadFromLine))
        // departmentMap keys come out ordered by code, 01 before 2B, even though the lines were
        // given the other way round.
        assertEquals(listOf("01", "2B"), departments.departmentMap.keys.toList())
    }

    @Test
    fun distancesAreInMetresAndUnknownWithoutCoordinates() {
        val paris = Town("Paris", "75001", Coords(48.8566f, 2.3522f))
        val lyon = Town("Lyon", "69001", Coords(45.7578f, 4.832f))
        // The result is in metres: Paris to Lyon is about 392 km, checked to within 2 km.
        assertEquals(392_000.0, paris.distanceTo(lyon), 2_000.0)
        assertEquals(0.0, lyon.distanceTo(lyon), 0.0)
        assertTrue(paris.distanceTo(town("Nulle part")).isNaN())
        // Towns compare by name first and by zip only between equal names. So A/1 sorts before B/0
        // but after A/0.
        assertTrue(Town("A", "1", null) < Town("B", "0", null) && Town("A", "1", null) > Town("A", "0", null))
    }
}
