/*
 * Holds the chosen reasons and an epoch-millisecond timestamp, and formats that timestamp as
 * zero-padded strings using a Calendar in the default time zone. The Calendar is built on first
 * access and then cached.
 */
package fr.welnomex.android.model

import java.io.Serializable
import java.util.Calendar
import java.util.EnumSet

data class Circumstances(val reasons: EnumSet<Reason>, val date: Long) : Serializable {
    private var _calendar: Calendar? = null

    private val calendar: Calendar
        get() = if(_calendar != null) _calendar!!
        else Calendar.getInstance().apply {
            timeInMillis = date
            _calendar = this
        }

    val hour: String
        get() = calendar.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')

    val minute: String
        get() = calendar.get(Calendar.MINUTE).toString().padStart(2, '0')

    val hourMinute: String
        get() = "${hour}h$minute"

    /**
     * Calendar months start at zero, hence the +1; for example, 5 March 2021 gives "05/03/2021".
     */
    val day: String
        get() = "${calendar.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')}/" +
            "${(calendar.get(Calendar.MONTH) + 1).toString().padStart(2, '0')}/" +
            "${calendar.get(Calendar.YEAR)}"

    val reasonsText: String
        get() = reasons.map { it.toString() }.joinToString("-")

    /**
     * Milliseconds elapsed since date, recomputed on every read.
     */
    val duration: Long
        get() = System.currentTimeMillis() - date
}
