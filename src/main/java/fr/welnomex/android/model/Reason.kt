/*
 * Attestation reasons, each with a French label; save and loadReasons persist the constant names,
 * so renaming a constant drops it from stored sets.
 */
package fr.welnomex.android.model

enum class Reason(val description: String) {
    travail      ("Déplacement professionnel"),
    courses      ("Courses de premières nécessités"),
    sante        ("Urgence médicale"),
    famille      ("Motif familial impérieux"),
    sport        ("Activité physique (1 km, 1h max)"),
    judiciaire   ("Convocation judiciaire"),
    missions     ("Mission d'intérêt général")
}
