/*
 * Lists the reasons that can be chosen, each with a French label and a name used when reasons are
 * joined into text.
 */
package fr.welnomex.android.attestation.model

enum class Reason(val description : String, customReasonName : String? = null) {
    travail("Déplacement professionnel ou scolaire"),
    travailRecurrent("Déplacement professionnel récurrent", "travail"),
    courses("Achats, culture et cultes", "achats_culturel_cultuel"),
    sante("Urgence médicale"),
    famille("Motif familial impérieux"),
    sport("Activité physique et promenade d'animaux (<20 km, <3 h)", "sport_animaux"),
    convocation("Convocation judiciaire ou administrative"),
    missions("Mission d'intérêt général"),
    police("Convocation policière"),
    ecole("Motif scolaire"),
    handicap("Déplacement de personnes handicapées"),
    transits("Déplacement de longue distance"),
    animaux("Accompagnement d'animal de compagnie"),
    enfants("Accompagnement d'enfants à l'école");

    /**
     * Falls back to the constant's own name, so sport gives sport_animaux and sante gives sante.
     * Both travail and travailRecurrent give travail.
     */
    private val reasonName = customReasonName ?: this.name

    fun getReasonName() = reasonName
}
