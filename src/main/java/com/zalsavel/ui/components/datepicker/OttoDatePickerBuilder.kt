/*
 * Builds a Material date picker, either single or range, tied to an OttoDatePickerComponent whose
 * text fields both seed the initial selection and receive the picked dates. Setters return the
 * builder for chaining, and setDatePickerComponent must run before build because the component is
 * lateinit. build reads the component's type, parses its due and delivery text into epoch millis,
 * and preselects them only when they pass the calendar constraints. It also registers a
 * positive-button listener that formats the picked millis back into the component's text before
 * notifying the matching listener, using the same dateFormat both ways.
 */
package com.zalsavel.ui.components.datepicker

import android.content.Context
import android.text.Editable
import androidx.core.util.Pair
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.zalsavel.ui.extentions.isScreenReaderOn
import com.torlatro.sdk.R
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class OttoDatePickerBuilder() {

    private lateinit var datePickerComponent: OttoDatePickerComponent

    // Falls back to a fresh UTC "yyyy-MM-dd" format when none has been set
    var dateFormat: DateFormat? = null
        get() = field ?: SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply {
            // Each read made while no format is set creates a new instance, so parsing and
            // formatting use separate but identically configured formats.
            timeZone = TimeZone.getTimeZone("UTC")
        }
    var rangeDatePickerListener: RangeDatePickerListener? = null
    var singleDatePickerListener: SingleDatePickerListener? = null
    private var minDate: Long = 0
    private var maxDate: Long = 0
    /**
     * Set by setMinMaxDate or setCalendarConstraints, whichever runs last. While null, build
     * preselects any parsed date unchecked and adds no bounds to the picker.
     */
    private var calendarConstraints: CalendarConstraints? = null

    interface SingleDatePickerListener {
        fun onSingleDatePicked(
            datePickerComponent: OttoDatePickerComponent,
            epochTimeStamp: Long
        )
    }

    interface RangeDatePickerListener {
        fun onRangeDatePicked(
            datePickerComponent: OttoDatePickerComponent,
            startEpochTimeStamp: Long,
            endEpochTimeStamp: Long
        )
    }

    fun setDatePickerComponent(datePickerComponent: OttoDatePickerComponent): OttoDatePickerBuilder {
        this.datePickerComponent = datePickerComponent
        return this
    }

    fun setDateFormat(dateFormat: DateFormat): OttoDatePickerBuilder {
        this.dateFormat = dateFormat
        return this
    }

    fun setRangeDatePickerListener(rangeDatePickerListener: RangeDatePickerListener): OttoDatePickerBuilder {
        this.rangeDatePickerListener = rangeDatePickerListener
        return this
    }

    fun setSingleDatePickerListener(singleDatePickerListener: SingleDatePickerListener): OttoDatePickerBuilder {
        this.singleDatePickerListener = singleDatePickerListener
        return this
    }

    fun setMinMaxDate(minDate: Long, maxDate: Long): OttoDatePickerBuilder {
        this.minDate = minDate
        this.maxDate = maxDate

        // Zero means unset. For example, setMinMaxDate(0, x) or a min above the max returns early
        // and leaves any earlier constraints in place.
        if (minDate == 0L || maxDate == 0L || minDate > maxDate) {
            // We can not set up calendar constraints
            return this
        }

        val calendarConstraintsBuilder = CalendarConstraints.Builder()

        calendarConstraintsBuilder.setStart(minDate)
        calendarConstraintsBuilder.setEnd(maxDate)

        // Start and end only bound the months the calendar shows. The validator decides which days
        // are selectable, and validSelectDate consults it before preselecting.
        calendarConstraintsBuilder.setValidator(RangeValidator(minDate, maxDate))
        calendarConstraints = calendarConstraintsBuilder.build()
        return this
    }

    fun setCalendarConstraints(calendarConstraints: CalendarConstraints): OttoDatePickerBuilder {
        this.calendarConstraints = calendarConstraints
        return this
    }

    /**
     * Returns the parsed epoch millis, or null when the text is null, empty or throws
     * ParseException, so bad text simply leaves the picker without a preselection.
     */
    private fun getDateFromText(dateText: Editable?): Long? {
        try {
            if (dateText.isNullOrEmpty()) return null
            return dateFormat?.parse(dateText.toString())?.time
        } catch (e: ParseException) {
            // Unparseable text counts as no date
        }
        return null
    }

    private fun getDueDateFromText(): Long? =
        getDateFromText(datePickerComponent.dueDateTextEditable)

    private fun getDeliveryDateFromText(): Long? =
        getDateFromText(datePickerComponent.deliverDateTextEditable)

    private fun getSingleSelectDate(): Long? = getDueDateFromText()

    /**
     * Both fields must parse. A valid due date paired with empty delivery text yields null, so no
     * range is preselected at all.
     */
    private fun getRangeSelectDate(): Pair<Long, Long>? {
        val dueDate = getDueDateFromText()
        val deliveryDate = getDeliveryDateFromText()

        return if (dueDate != null && deliveryDate != null) Pair(
            dueDate,
            deliveryDate
        ) else null
    }

    /**
     * Switches to a separate theme while a screen reader is active.
     */
    private fun getTheme(context: Context) =
        if (context.isScreenReaderOn()) {
            R.style.DatePickerComponent_Theme_ScreenVoiceOn
        } else {
            R.style.DatePickerComponent_Theme
        }

    private fun onSinglePositiveButtonClicked(
        datePickerComponent: OttoDatePickerComponent,
        date: Long,
        singleDatePickerListener: SingleDatePickerListener?
    ) {
        // Writes the picked date into the due field, which getSingleSelectDate reads back, so
        // reopening the picker preselects it.
        datePickerComponent.dueDateText = (
            dateFormat?.format(Date(date))
        )
        singleDatePickerListener?.let {
            singleDatePickerListener.onSingleDatePicked(datePickerComponent, date)
        }
    }

    private fun onRangePositiveButtonClicked(
        datePickerComponent: OttoDatePickerComponent,
        startDate: Long,
        endDate: Long,
        rangeDatePickerListener: RangeDatePickerListener?
    ) {

        // Start goes to the due field and end to the delivery field, mirroring getRangeSelectDate
        // so a rebuilt picker restores the same range.
        val startDateString = dateFormat?.format(Date(startDate))
        val endDateString = dateFormat?.format(Date(endDate))

        datePickerComponent.dueDateText = startDateString
        datePickerComponent.deliverDateText = endDateString

        rangeDatePickerListener?.let {
            rangeDatePickerListener.onRangeDatePicked(datePickerComponent, startDate, endDate)
        }
    }

    /**
     * Without constraints this returns true even for a null selection. With constraints, null and
     * unknown types are rejected, a Long must pass the validator, and a Pair passes only if both
     * ends do, so a range with an invalid end opens unselected.
     */
    private fun <T> validSelectDate(
        selection: T?,
        calendarConstraints: CalendarConstraints?
    ): Boolean {

        if (calendarConstraints == null) return true

        when (selection) {
            null -> return false
            is Long -> return calendarConstraints.dateValidator.isValid(selection)
            is Pair<*, *> -> {
                // The elements are Longs because the only Pair passed here comes from
                // getRangeSelectDate.
                val s = selection as Pair<Long, Long>
                if (!calendarConstraints.dateValidator.isValid(s.first)) {
                    return false
                }

                if (!calendarConstraints.dateValidator.isValid(s.second)) {
                    return false
                }

                return true
            }
            else -> return false
        }
    }

    fun build(context: Context): MaterialDatePicker<*> {
        val datePickerType: OttoDatePickerType = datePickerComponent.datePickerType

        val theme = getTheme(context)

        // Each branch configures its own typed builder before it is widened to Builder<*>, so
        // setSelection is called while the selection type is still known.
        val builder: MaterialDatePicker.Builder<*> = when (datePickerType) {
            OttoDatePickerType.SINGLE -> {
                val builder = MaterialDatePicker.Builder.datePicker()
                    .setTheme(theme)
                val selection = getSingleSelectDate()
                if (validSelectDate(selection = selection, calendarConstraints = calendarConstraints)) {
                    builder.setSelection(selection)
                }
                builder
            }
            OttoDatePickerType.RANGE -> {
                val builder = MaterialDatePicker.Builder.dateRangePicker()
                    .setTheme(theme)
                val selection = getRangeSelectDate()
                if (validSelectDate(selection = selection, calendarConstraints = calendarConstraints)) {
                    builder.setSelection(selection)
                }
                builder
            }
        }
        // Applied after the branch so that both picker types share the same bounds and validator.
        this.calendarConstraints?.let { builder.setCalendarConstraints(it) }
        val materialDatePicker = builder.build()

        // The callback value's type follows the picker type: a Long for single and an androidx
        // Pair of Longs for range, which is why the casts below hold.
        materialDatePicker.addOnPositiveButtonClickListener {
            when (datePickerType) {
                OttoDatePickerType.SINGLE -> onSinglePositiveButtonClicked(
                    datePickerComponent = datePickerComponent,
                    date = it as Long,
                    singleDatePickerListener = singleDatePickerListener
                )
                OttoDatePickerType.RANGE -> {
                    // @see androidx.core.util.Pair
                    val dateWrap = it as Pair<*, *>
                    onRangePositiveButtonClicked(
                        datePickerComponent = datePickerComponent,
                        startDate = dateWrap.first as Long,
                        endDate = dateWrap.second as Long,
                        rangeDatePickerListener = rangeDatePickerListener
                    )
                }
            }
        }
        return materialDatePicker
    }
}
