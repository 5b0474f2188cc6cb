// Stand-in for SpinnerDatePicker's builder (see DatePickerDialog.kt beside it).
package com.tsongkha.spinnerdatepicker

import android.content.Context
import java.util.Calendar
import java.util.GregorianCalendar

class SpinnerDatePickerDialogBuilder {
    private var context: Context? = null
    private var callback: DatePickerDialog.OnDateSetListener? = null
    private var showTitle = true
    private var showDaySpinner = true
    private var minDate: Calendar? = null
    private var maxDate: Calendar? = null

    fun context(context: Context?) = apply { this.context = context }

    fun callback(callback: DatePickerDialog.OnDateSetListener) = apply { this.callback = callback }

    fun showTitle(showTitle: Boolean) = apply { this.showTitle = showTitle }

    fun showDaySpinner(showDaySpinner: Boolean) = apply { this.showDaySpinner = showDaySpinner }

    fun minDate(year: Int, monthOfYear: Int, dayOfMonth: Int) =
        apply { minDate = GregorianCalendar(year, monthOfYear, dayOfMonth) }

    fun maxDate(year: Int, monthOfYear: Int, dayOfMonth: Int) =
        apply { maxDate = GregorianCalendar(year, monthOfYear, dayOfMonth) }

    /** Opens on the latest allowed date, today when no maximum is given. */
    fun build() = DatePickerDialog(context!!, callback, maxDate ?: Calendar.getInstance(), minDate, maxDate, showTitle, showDaySpinner)
}
