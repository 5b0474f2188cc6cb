/*
 * Holds the chosen reasons, a timestamp in milliseconds and an optional destination, and formats
 * the time as zero-padded strings. Every formatter reads one Calendar, built from date on first
 * use and reused afterwards.
 */
package fr.welnomex.android.attestation.model

import fr.welnomex.android.frenchtowns.model.Town
import java.io.Serializable
import java.util.Calendar
import java.util.EnumSet

data class Circumstances(val reasons: EnumSet<Reason>, val date: Long, val destination: Town?) : Serializable {
    private fun getCalendar() : Calendar {
        _calendar?.also { return it }

        val c = Calendar.getInstance()
        c.timeInMillis = date
        _calendar = c
        return c
    }

    /**
     * This is declared in the class body, so it stays out of equals, hashCode and copy.
     */
    private var _calendar : Calendar? = null

    val hour get() = getCalendar()[Calendar.HOUR_OF_DAY].toString().padStart(2, '0')

    val minute get() = getCalendar()[Calendar.MINUTE].toString().padStart(2, '0')

    val hourMinute get() = "$hour:$minute"

    /**
     * MONTH is zero-based, hence the +1; 5 March 2021 gives 05/03/2021, with the year left
     * unpadded.
     */
    val day get() = getCalendar()[Calendar.DAY_OF_MONTH].toString().padStart(2, '0') +
                    "/" +
                    (getCalendar()[Calendar.MONTH] + 1).toString().padStart(2, '0') +
                    "/" +
                    getCalendar()[Calendar.YEAR]

    val reasonsText get() = reasons.joinToString("-") { it.getReasonName() }

    val duration get() = System.currentTimeMillis() - date
}
