/*
 * Holds fixed integer layout values for the generated document: a page size, an offset pair and a
 * four-number array for each field, including one per listed Reason. The per-reason arrays are all
 * derived from one shared base.
 */
package fr.welnomex.android.generation

import fr.welnomex.android.model.Reason

object DocumentPositions {

    val pageSize = Pair(1652, 2338)
    val offset = arrayOf(10, 28)
    val reasonBasePos = intArrayOf(205, -1, 42, 42)
    /**
     * Copies the base before overwriting index 1 with y, so no entry shares or alters
     * reasonBasePos; for example, r(840) gives [205, 840, 42, 42].
     */
    fun r(y: Int): IntArray = reasonBasePos.copyOf().apply { set(1, y) }
    /**
     * The listed reasons differ only at index 1, and any Reason not listed here gives null on
     * lookup.
     */
    val reason: Map<Reason, IntArray> = mapOf(
            Reason.travail     to r(840),
            Reason.courses     to r(979),
            Reason.sante       to r(1093),
            Reason.famille     to r(1193),
            Reason.sport       to r(1349),
            Reason.judiciaire  to r(1477),
            Reason.missions    to r(1578)
    )
    val name           = intArrayOf(400,  407,  1044, 38)
    val birthDate      = intArrayOf(400,  472,  1044, 38)
    val birthPlace     = intArrayOf(400,  540,  1044, 38)
    val address        = intArrayOf(400,  608,  1044, 38)
    val place          = intArrayOf(301, 1683,  1161, 38)
    val date           = intArrayOf(257, 1753,   219, 32)
    val hour           = intArrayOf(514, 1753,    72, 32)
    val minute         = intArrayOf(615, 1753,    72, 32)
    val creationDateLabel = intArrayOf(1220, 1920, 300, 21)
    val creationDate   = intArrayOf(1220, 1945, 300, 21)
    val qr        = intArrayOf(1164, 1625,  300, 300)
    val qr2      = intArrayOf(400,  400,  800, 800)

}
