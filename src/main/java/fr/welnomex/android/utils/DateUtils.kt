package fr.welnomex.android.utils

import java.text.SimpleDateFormat

private val dateFormat = SimpleDateFormat("yyyy/MM/dd")



/**
 * Returns the date range corresponding to this string.
 */
val String.asDateRange: LongRange
    get() {
        val (startString, endString) = this.split('-')
        return (if (startString.isBlank()) 0L else dateFormat.parse(startString).time) until
                (if (endString.isBlank()) Long.MAX_VALUE else dateFormat.parse(endString).time)
    }



/**
 * Returns a list of date ranges for this string.
 */
fun String.getAsDateRanges(): List<LongRange> = this.split(';').map { it.asDateRange }



/**
 * Returns whether the current time is contemporary to this date range.
 */
fun LongRange.isContemporary(): Boolean {
    return System.currentTimeMillis() in this
}



/**
 * Returns whether the current time is contemporary to one of the date ranges.
 */
fun List<LongRange>.isContemporary(): Boolean {
    return this.any { it.isContemporary() }
}
