/*
 * Lays out the Paris public-transport certificate page for AttestationTemplate: its raw resource,
 * pixel size and field rectangles. Street and town get separate boxes, and there is a single date
 * box with no hour fields. Reason checkboxes come from r, and getQRText builds the QR payload.
 */
package fr.welnomex.android.templates

import fr.welnomex.android.R
import fr.welnomex.android.attestation.model.AttestationData
import fr.welnomex.android.attestation.model.Reason

object PublicTransportParisAttestationTemplate : AttestationTemplate() {
    override val resource = R.raw.publictransportparis_certificate
    override val pageSize: IntArray = intArrayOf(1645, 2326)

    override val completeName = intArrayOf(331, 467, 1275, 36)
    override val birthDate = intArrayOf(298, 505, 1275, 36)
    override val birthPlace = intArrayOf(204, 541, 1275, 36)
    override val street = intArrayOf(329, 580, 1275, 36)
    override val town = intArrayOf(329, 618, 1275, 36)
    override val place = intArrayOf(254, 1684, 905, 37)
    override val date = intArrayOf(205, 1762, 905, 37)

    // Checkbox rectangle of a reason, shifted vertically by dy
    fun r(dy: Int) = intArrayOf(151, -6 + dy, 16, 16)
    /**
     * Each argument is shifted up by 6. For example, r(780) gives (151, 774, 16, 16), and r(1542)
     * gives (151, 1536, 16, 16).
     */
    override val reason = mapOf(
            Reason.travail to r(780),
            Reason.ecole to r(894),
            Reason.sante to r(1047),
            Reason.famille to r(1162),
            Reason.police to r(1275),
            Reason.convocation to r(1428),
            Reason.missions to r(1542)
    )

    override val creationDateLabel = intArrayOf(1236, 1953, 133, 18)
    override val creationDate = intArrayOf(1236, 1972, 215, 18)
    override val qr = intArrayOf(1165, 1656, 300, 300)

    /**
     * Entries are joined by ";", a newline and a space. The outing entry holds only the day with
     * any "/2020" suffix removed, and has no time or destination.
     */
    override fun getQRText(data: AttestationData) = listOf(
        "Cree le: ${data.circumstances.day} a ${data.circumstances.hourMinute}",
        "Nom: ${data.personalData.lastName}",
        "Prenom: ${data.personalData.firstName}",
        "Naissance: ${data.personalData.birthDate} a ${data.personalData.birthPlace}",
        "Adresse: ${data.personalData.street} ${data.personalData.town?.zip} ${data.personalData.town?.name}",
        "Sortie: ${data.circumstances.day.removeSuffix("/2020")}",
        "Motifs: ${data.circumstances.reasonsText}"
    ).joinToString(";\n ")
}
