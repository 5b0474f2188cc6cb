/*
 * Gives the layout of the curfew attestation page: its raw resource, page size, text offset, and
 * boxes for name, birth, street, town, place, date and time. It has one box for each of eight
 * reasons, built by r at each reason's height. The QR text repeats the personal data and
 * circumstances as labelled lines.
 */
package fr.welnomex.android.templates

import fr.welnomex.android.R
import fr.welnomex.android.attestation.model.AttestationData
import fr.welnomex.android.attestation.model.Reason.*

object CurfewAttestationTemplate : AttestationTemplate() {

    override val resource = R.raw.curfew_certificate
    override val pageSize = intArrayOf(1644, 2327)
    override val offset = intArrayOf(10, 28)

    // The second entry is a placeholder that r always overwrites with the reason's height.
    private val reasonBasePos = intArrayOf(194,-1, 25,25)
    // reason box at the given vertical position
    fun r(y: Int): IntArray = reasonBasePos.copyOf().apply { this[1] = y }

    override val reason = mapOf(
            travail to r(811),
            sante to r(948),
            famille to r(1125),
            handicap to r(1263),
            convocation to r(1368),
            missions to r(1466),
            transits to r(1566),
            animaux to r(1664)
    )

    override val completeName = intArrayOf(330, 450, 1119,38)
    override val birthDate = intArrayOf(327, 513, 464, 38)
    override val birthPlace = intArrayOf(862, 513, 582, 38)
    override val street = intArrayOf(363, 580, 1079, 38)
    // Street and town get separate boxes on this page, one line apart.
    override val town   = intArrayOf(363, 616, 1079, 38)
    override val place  = intArrayOf(289, 1810, 903, 38)
    override val date = intArrayOf(255, 1878, 443, 33)
    override val hourMinute = intArrayOf(861, 1878, 228, 33)
    override val qr  = intArrayOf(1186, 1716, 300, 300)

    // Creation and exit lines both use the same day and time. Lines are joined by a semicolon, a
    // newline and a space, and the address puts zip and town on a new line after the street.
    override fun getQRText(data: AttestationData) = listOf(
            "Cree le: ${data.circumstances.day} a ${data.circumstances.hourMinute}",
            "Nom: ${data.personalData.lastName}",
            "Prenom: ${data.personalData.firstName}",
            "Naissance: ${data.personalData.birthDate} a ${data.personalData.birthPlace}",
            "Adresse: ${data.personalData.street}\n${data.personalData.town?.zip} ${data.personalData.town?.name}",
            "Sortie: ${data.circumstances.day} a ${data.circumstances.hourMinute}",
            "Motifs: ${data.circumstances.reasonsText}"
    ).joinToString(";\n ")

}
