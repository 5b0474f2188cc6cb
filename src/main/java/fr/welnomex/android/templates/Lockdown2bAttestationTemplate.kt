/*
 * Gives the layout of another lockdown attestation page with the same nine reasons as
 * Lockdown2AttestationTemplate. It has its own page size, smaller reason boxes, and place, date,
 * time and QR boxes set lower on the page. The QR text is built in exactly the same format.
 */
package fr.welnomex.android.templates

import fr.welnomex.android.R
import fr.welnomex.android.attestation.model.AttestationData
import fr.welnomex.android.attestation.model.Reason.*

object Lockdown2bAttestationTemplate : AttestationTemplate() {

    override val resource = R.raw.lockdown2b_certificate
    override val pageSize = intArrayOf(1628, 2303)
    override val offset = intArrayOf(10, 28)

    // The second entry is always replaced by r. For example, r(767) returns [114, 767, 23, 23] as
    // a fresh copy.
    private val reasonBasePos = intArrayOf(114,-1, 23,23)
    // reason box at the given vertical position
    fun r(y: Int): IntArray = reasonBasePos.copyOf().apply { this[1] = y }

    override val reason = mapOf(
            travail to r(767),
            courses to r(961),
            sante to r(1094),
            famille to r(1160),
            handicap to r(1260),
            sport to r(1326),
            convocation to r(1525),
            missions to r(1592),
            enfants to r(1658)
    )

    override val completeName = intArrayOf(250, 353, 1258,39)
    override val birthDate = intArrayOf(248, 404, 276, 39)
    override val birthPlace = intArrayOf(581, 404, 865, 39)
    override val completeAddress = intArrayOf(283, 454, 1234, 39)
    // Place, date and time sit near 2066 to 2116 down the page, well below where
    // Lockdown2AttestationTemplate places them.
    override val place  = intArrayOf(210, 2066, 986, 39)
    override val date = intArrayOf(169, 2116, 400, 39)
    override val hourMinute = intArrayOf(620, 2116, 400, 39)
    override val qr  = intArrayOf(1176, 1954, 300, 300)

    // The lines and separators match Lockdown2AttestationTemplate, so only the page layout differs
    // between the two.
    override fun getQRText(data: AttestationData) = listOf(
            "Cree le: ${data.circumstances.day} a ${data.circumstances.hourMinute}",
            "Nom: ${data.personalData.lastName}",
            "Prenom: ${data.personalData.firstName}",
            "Naissance: ${data.personalData.birthDate} a ${data.personalData.birthPlace}",
            "Adresse: ${data.personalData.street} ${data.personalData.town?.zip} ${data.personalData.town?.name}",
            "Sortie: ${data.circumstances.day} a ${data.circumstances.hourMinute}",
            "Motifs: ${data.circumstances.reasonsText}"
    ).joinToString(";\n")

}
