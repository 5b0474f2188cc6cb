// Stand-in for SpinnerDatePicker (com.tsongkha:spinnerdatepicker), which no registry here serves:
// android.app.DatePickerDialog in spinner mode, bounded by the given dates.
package com.tsongkha.spinnerdatepicker

import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.widget.DatePicker
import java.util.Calendar

class DatePickerDialog internal constructor(
    context: Context,
    listener: OnDateSetListener?,
    initialDate: Calendar,
    minDate: Calendar?,
    maxDate: Calendar?,
    showTitle: Boolean,
    showDaySpinner: Boolean
) : android.app.DatePickerDialog(
    context,
    AlertDialog.THEME_HOLO_LIGHT,
    { view, year, month, day -> listener?.onDateSet(view, year, month, day) },
    initialDate[Calendar.YEAR],
    initialDate[Calendar.MONTH],
    initialDate[Calendar.DAY_OF_MONTH]
) {
    fun interface OnDateSetListener {
        fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int)
    }

    init {
        minDate?.let { datePicker.minDate = it.timeInMillis }
        maxDate?.let { datePicker.maxDate = it.timeInMillis }
        if (!showTitle) setTitle(null)
        if (!showDaySpinner) {
            datePicker.findViewById<View>(Resources.getSystem().getIdentifier("day", "id", "android"))?.visibility = View.GONE
        }
    }
}
