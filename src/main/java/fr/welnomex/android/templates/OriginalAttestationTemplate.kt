/*
 * Lays out the original certificate page for AttestationTemplate: its raw resource, pixel size and
 * field rectangles. The full name, birth date, birth place and address each fill one wide box.
 * Date, hour and minute are separate boxes, and getQRText builds the QR payload from the
 * attestation data.
 */
package fr.welnomex.android.templates

import fr.welnomex.android.R
import fr.welnomex.android.attestation.model.AttestationData
import fr.welnomex.android.attestation.model.Reason

object OriginalAttestationTemplate : AttestationTemplate() {
    override val resource = R.raw.original_certificate
    override val pageSize: IntArray = intArrayOf(1652, 2338)

    override val offset = intArrayOf(10, 28)
    // Checkbox rectangle of a reason at the given vertical position
    fun r(y: Int) = intArrayOf(205, y, 42, 42)
    /**
     * Each box is a 42-pixel square at x 205, with only y changing. For example, r(840) gives
     * (205, 840, 42, 42). This page offers courses and sport, but has no ecole or police entries.
     */
    override val reason = mapOf(
        Reason.travail to r(840),
        Reason.courses to r(979),
        Reason.sante to r(1093),
        Reason.famille to r(1193),
        Reason.sport to r(1349),
        Reason.convocation to r(1477),
        Reason.missions to r(1578)
    )

    override val completeName = intArrayOf(400, 407, 1044, 38)
    override val birthDate = intArrayOf(400, 472, 1044, 38)
    override val birthPlace = intArrayOf(400, 540, 1044, 38)
    override val completeAddress = intArrayOf(400, 608, 1044, 38)
    override val place = intArrayOf(301, 1683, 1161, 38)
    override val date = intArrayOf(257, 1753, 219, 32)
    override val hour = intArrayOf(514, 1753, 72, 32)
    override val minute = intArrayOf(615, 1753, 72, 32)
    override val creationDateLabel = intArrayOf(1220, 1920, 300, 21)
    override val creationDate = intArrayOf(1220, 1945, 300, 21)
    override val qr = intArrayOf(1164, 1625, 300, 300)

    /**
     * Entries are joined by "; " with no newline. The outing entry repeats the creation day and
     * time unchanged.
     */
    override fun getQRText(data: AttestationData) = listOf(
            "Cree le: ${data.circumstances.day} a ${data.circumstances.hourMinute}",
            "Nom: ${data.personalData.lastName}",
            "Prenom: ${data.personalData.firstName}",
            "Naissance: ${data.personalData.birthDate} a ${data.personalData.birthPlace}",
            "Adresse: ${data.personalData.street} ${data.personalData.town?.zip} ${data.personalData.town?.name}",
            "Sortie: ${data.circumstances.day} a ${data.circumstances.hourMinute}",
            "Motifs: ${data.circumstances.reasonsText}"
    ).joinToString("; ")
}
