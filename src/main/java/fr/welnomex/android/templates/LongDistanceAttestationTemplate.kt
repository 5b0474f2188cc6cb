/*
 * Describes how data is laid out on the long-distance certificate page for the AttestationTemplate
 * base class. It names the raw page resource and the page's pixel size, and gives a four-value
 * rectangle for each field. The person's names, birth details and address each get their own box,
 * as do the destination town and department. Reason checkboxes come from r, and getQRText flattens
 * the attestation into the QR payload.
 */
package fr.welnomex.android.templates

import fr.welnomex.android.R
import fr.welnomex.android.attestation.model.AttestationData
import fr.welnomex.android.attestation.model.Reason

object LongDistanceAttestationTemplate : AttestationTemplate() {
    override val resource = R.raw.longdistance_certificate
    override val pageSize: IntArray = intArrayOf(1645, 2326)

    override val offset = intArrayOf(10, 28)
    // Checkbox rectangle of a reason at the given vertical position
    fun r(y: Int) = intArrayOf(116, y, 25, 25)
    override val reason = mapOf(
        Reason.travail to r(1026),
        Reason.travailRecurrent to r(1026) + intArrayOf(1399, 866) + intArrayOf(25, 25),
        Reason.ecole to r(1117),
        Reason.sante to r(1248),
        Reason.famille to r(1339),
        Reason.police to r(1430),
        Reason.convocation to r(1561),
        Reason.missions to r(1652)
    )

    override val lastName: IntArray = intArrayOf(220, 495, 1228, 38)
    override val firstName: IntArray = intArrayOf(288, 563, 1151, 38)
    override val completeBirth: IntArray = intArrayOf(471, 630, 965, 38)
    override val street: IntArray = intArrayOf(547, 698, 894, 38)
    override val town: IntArray = intArrayOf(135, 753, 1307, 38)
    override val place: IntArray = intArrayOf(210, 1758, 544, 38)

    override val destinationTown = intArrayOf(430, 901, 585, 29)
    override val destinationDepartment = intArrayOf(1287, 901, 158, 29)

    /**
     * These are eight values, so two rectangles: one at y 857 and one at y 1758, on the same row
     * as place. month follows the same pattern.
     */
    override val dayOfMonth: IntArray = intArrayOf(324, 857, 86, 30, 810, 1758, 86, 30)
    override val month: IntArray = intArrayOf(429, 857, 86, 30, 921, 1758, 86, 30)

    override val creationDateLabel = intArrayOf(1212, 1938, 255, 21)
    override val creationDate = intArrayOf(1212, 1963, 255, 21)
    override val qr = intArrayOf(1190, 1650, 300, 300)

    /**
     * Entries are joined by ";", a newline and a space. The outing entry strips a "/2020" suffix
     * from the day and adds the destination name, its zip and the zip's first two characters. The
     * zip must therefore have at least two characters, or substring throws.
     */
    override fun getQRText(data: AttestationData) = listOf(
        "Cree le: ${data.circumstances.day} a ${data.circumstances.hourMinute}",
        "Nom: ${data.personalData.lastName}",
        "Prenom: ${data.personalData.firstName}",
        "Naissance: ${data.personalData.birthDate} a ${data.personalData.birthPlace}",
        "Adresse: ${data.personalData.street} ${data.personalData.town?.zip} ${data.personalData.town?.name}",
        "Sortie: ${data.circumstances.day.removeSuffix("/2020")} vers ${data.circumstances.destination?.name} ${data.circumstances.destination?.zip} (${data.circumstances.destination?.zip?.substring(0, 2)})",
        "Motifs: ${data.circumstances.reasonsText}"
    ).joinToString(";\n ")
}
