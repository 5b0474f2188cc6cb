package fr.welnomex.android.generation

import fr.welnomex.android.model.AttestationData

import java.io.IOException

/**
 * Every field is dereferenced with !!, so missing circumstances or personal data throw. The
 * creation and exit times use the same values, e.g. "Cree le: <day> a <hourMinute>; Nom: ...; ...;
 * Motifs: ...".
 */
@Throws(IOException::class)
fun AttestationData.getQRText(): String =
        listOf(
            "Cree le: ${circumstances!!.day} a ${circumstances!!.hourMinute}",
            "Nom: ${personalData!!.lastName}",
            "Prenom: ${personalData!!.firstName}",
            "Naissance: ${personalData!!.birthDate} a ${personalData!!.birthPlace}",
            "Adresse: ${personalData!!.street} ${personalData!!.zipcode} ${personalData!!.city}",
            "Sortie: ${circumstances!!.day} a ${circumstances!!.hourMinute}",
            "Motifs: ${circumstances!!.reasonsText}"
        ).joinToString("; ")
