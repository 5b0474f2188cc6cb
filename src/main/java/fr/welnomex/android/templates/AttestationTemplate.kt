/*
 * Describes one printable attestation page: where each piece of form data is drawn, as small
 * integer arrays in page coordinates, and what text goes into its QR code. Subclasses must supply
 * the resource, page size, reason boxes, place box and QR box. Every other box defaults to an
 * empty array, so a template overrides only the fields its page has.
 */
package fr.welnomex.android.templates

import fr.welnomex.android.attestation.model.AttestationData
import fr.welnomex.android.attestation.model.Reason

abstract class AttestationTemplate {
    abstract val resource: Int
    abstract val pageSize: IntArray
    open val offset: IntArray = intArrayOf(0, 0) // offset of text when filling data
    abstract val reason: Map<Reason, IntArray>
    open val firstName: IntArray = intArrayOf()
    open val lastName: IntArray = intArrayOf()
    open val completeName: IntArray = intArrayOf()
    open val birthDate: IntArray = intArrayOf()
    open val birthPlace: IntArray = intArrayOf()
    open val completeBirth: IntArray = intArrayOf()
    open val street: IntArray = intArrayOf()
    open val town: IntArray = intArrayOf()
    open val completeAddress: IntArray = intArrayOf()
    abstract val place: IntArray
    open val date: IntArray = intArrayOf()
    open val dayOfMonth: IntArray = intArrayOf()
    open val month: IntArray = intArrayOf()
    open val year: IntArray = intArrayOf()
    open val hour: IntArray = intArrayOf()
    open val minute: IntArray = intArrayOf()
    open val hourMinute: IntArray = intArrayOf()
    open val destinationTown: IntArray = intArrayOf()
    open val destinationDepartment: IntArray = intArrayOf()
    open val creationDateLabel: IntArray = intArrayOf()
    open val creationDate: IntArray = intArrayOf()
    abstract val qr: IntArray
    /**
     * Unlike the other optional boxes, this one defaults to a non-empty array, so a template that
     * does not override it still has a second QR box.
     */
    open val qr2: IntArray = intArrayOf(400, 400, 800, 800) // second qr box

    abstract fun getQRText(data: AttestationData): String
}
