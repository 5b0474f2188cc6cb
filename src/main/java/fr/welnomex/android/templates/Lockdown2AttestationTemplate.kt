/*
 * Gives the layout of the second lockdown attestation page, with nine reason boxes and a single
 * box for the whole address in place of separate street and town boxes. Its QR text keeps the
 * address on one line and joins lines with only a semicolon and a newline.
 */
package fr.welnomex.android.templates

import fr.welnomex.android.R
import fr.welnomex.android.attestation.model.AttestationData
import fr.welnomex.android.attestation.model.Reason.*

object Lockdown2AttestationTemplate : AttestationTemplate() {

    override val resource = R.raw.lockdown2_certificate
    override val pageSize = intArrayOf(1636, 2315)
    override val offset = intArrayOf(10, 28)

    // The second entry is always replaced by r, and the last two entries are the same for every
    // reason box.
    private val reasonBasePos = intArrayOf(218,-1, 40,40)
    // reason box at the given vertical position
    fun r(y: Int): IntArray = reasonBasePos.copyOf().apply { this[1] = y }

    override val reason = mapOf(
            travail to r(696),
            courses to r(819),
            sante to r(973),
            famille to r(1085),
            handicap to r(1198),
            sport to r(1304),
            convocation to r(1477),
            missions to r(1584),
            enfants to r(1708)
    )

    override val completeName = intArrayOf(324, 371, 1119,42)
    override val birthDate = intArrayOf(324, 430, 431, 42)
    override val birthPlace = intArrayOf(815, 430, 597, 42)
    // A single box holds the whole address, where the curfew page splits it into street and town.
    override val completeAddress = intArrayOf(361, 492, 1056, 42)
    override val place  = intArrayOf(287, 1808, 867, 38)
    override val date = intArrayOf(247, 1868, 364, 38)
    override val hourMinute = intArrayOf(714, 1868, 364, 38)
    override val qr  = intArrayOf(1181, 1700, 300, 300)

    // Street, zip and town share one line, and no space follows each semicolon-newline separator.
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
