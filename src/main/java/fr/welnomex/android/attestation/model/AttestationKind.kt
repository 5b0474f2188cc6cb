/*
 * Defines each attestation kind with its validity periods, the reasons its form accepts, the
 * template that renders it, string and navigation resource ids, and per-reason alert thresholds.
 * Each constant's period string is parsed into date ranges once, at construction, and
 * isContemporary asks those ranges on every read. The alert lambdas return -1 for any reason that
 * carries no limit, and a threshold only for the one reason a kind restricts.
 */
package fr.welnomex.android.attestation.model

import fr.welnomex.android.R
import fr.welnomex.android.templates.AttestationTemplate
import fr.welnomex.android.templates.CurfewAttestationTemplate
import fr.welnomex.android.templates.Lockdown2bAttestationTemplate
import fr.welnomex.android.templates.LongDistanceAttestationTemplate
import fr.welnomex.android.templates.OriginalAttestationTemplate
import fr.welnomex.android.templates.PublicTransportParisAttestationTemplate
import fr.welnomex.android.utils.getAsDateRanges
import fr.welnomex.android.utils.isContemporary

/**
 * periods is a plain constructor parameter, not a property; the parsed property of the same name
 * below takes its place.
 */
enum class AttestationKind(periods: String, val validReasons: Array<Reason>, val template: AttestationTemplate, val usualName: Int, val explanation: Int, val navId: Int, val durationAlert: (reason: Reason) -> Int, val distanceAlert: (reason: Reason) -> Int) {
  original("2020/03/17-2020/05/11",
    arrayOf(
      Reason.travail,
      Reason.courses,
      Reason.sante,
      Reason.famille,
      Reason.sport,
      Reason.convocation,
      Reason.missions
    ),
    OriginalAttestationTemplate,
    R.string.original_attestation_name,
    R.string.original_attestation_explanation,
    R.id.nav_generator_original,
    durationAlert = { reason -> if (reason === Reason.sport) 1000 * 60 * 60 else -1 },
    distanceAlert = { reason -> if (reason === Reason.sport) 1000 else -1 }
  ),
  longDistance(
    "2020/05/11-2020/06/02",
    arrayOf(
      Reason.travail,
      Reason.travailRecurrent,
      Reason.ecole,
      Reason.sante,
      Reason.famille,
      Reason.police,
      Reason.convocation,
      Reason.missions
    ),
    LongDistanceAttestationTemplate,
    R.string.longdistance_attestation_name,
    R.string.longdistance_attestation_explanation,
    R.id.nav_generator_longdistance,
    durationAlert = { reason -> -1 },
    distanceAlert = { reason -> -1 }
  ),
  publicTransportParis(
    "2020/05/11-2020/06/02",
    arrayOf(
      Reason.travail,
      Reason.ecole,
      Reason.sante,
      Reason.famille,
      Reason.police,
      Reason.convocation,
      Reason.missions
    ),
    PublicTransportParisAttestationTemplate,
    R.string.publictransportparis_attestation_name,
    R.string.publictransportparis_attestation_explanation,
    R.id.nav_generator_publictransportparis,
    durationAlert = { reason -> -1 },
    distanceAlert = { reason -> -1 }
  ),
  curfew(
    "2020/10/17-2020/10/30;2020/12/15-",
    arrayOf(
      Reason.travail,
      Reason.sante,
      Reason.famille,
      Reason.handicap,
      Reason.convocation,
      Reason.missions,
      Reason.transits,
      Reason.animaux
    ),
    CurfewAttestationTemplate,
    R.string.curfew_attestation_name,
    R.string.curfew_attestation_explanation,
    R.id.nav_generator_curfew,
    durationAlert = { reason -> if (reason === Reason.animaux) 1000 * 60 * 60 else -1 },
    distanceAlert = { reason -> if (reason === Reason.animaux) 1000 else -1 }
  ),
  lockdown2(
    "2020/10/30-2020/12/15",
    arrayOf(
      Reason.travail,
      Reason.courses,
      Reason.sante,
      Reason.famille,
      Reason.handicap,
      Reason.sport,
      Reason.convocation,
      Reason.missions,
      Reason.enfants
    ),
    Lockdown2bAttestationTemplate,
    R.string.lockdown2_attestation_name,
    R.string.lockdown2_attestation_explanation,
    R.id.nav_generator_lockdown2,
    durationAlert = { reason -> if (reason === Reason.sport) 1000 * 60 * 60 * 3 else -1 },
    distanceAlert = { reason -> if (reason === Reason.sport) 1000 * 20 else -1 }
  );

  /**
   * Inside this initializer the name periods refers to the constructor parameter, so the string is
   * parsed once per constant.
   */
  val periods = periods.getAsDateRanges()

  /**
   * A getter rather than a stored value, so the result is recomputed on each read instead of being
   * fixed when the enum loads.
   */
  val isContemporary
    get() = periods.isContemporary()
}
