/*
 * Lays out two OttoTextField children (a due date field and a delivery date field) and shows only
 * the due field for SINGLE or both for RANGE. It turns a tap on either field, or the accessibility
 * long-click, into a call to the single or range listener that matches the current type. Styled
 * attributes are first read into componentAttributes, and initUI then pushes them into the
 * inflated children. Visual states always go to both fields together. Child view state is saved
 * and restored through SavedState rather than by the framework's per-id dispatch.
 */
package com.zalsavel.ui.components.datepicker

import android.content.Context
import android.content.res.TypedArray
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.google.android.material.textfield.TextInputEditText
import com.zalsavel.ui.components.textfield.OttoTextField
import com.zalsavel.ui.extentions.restoreChildViewStates
import com.zalsavel.ui.extentions.saveChildViewStates
import com.torlatro.sdk.R

class OttoDatePickerComponent @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned in initAttributes and read by initUI and setDatePickerState, so it must be set
     * before either runs; it holds the current state, hints and error text.
     */
    private lateinit var componentAttributes: OttoDatePickerAttributes
    /**
     * The initializer does not run the setter, so the delivery field's visibility is only synced
     * once initUI assigns the attribute value. The setter looks up the child view, so assigning
     * before inflateView fails.
     */
    var datePickerType = OttoDatePickerType.SINGLE
        set(value) {
            field = value

            when (value) {
                OttoDatePickerType.SINGLE -> {
                    deliveryDateOttoTextField.visibility = GONE
                }
                OttoDatePickerType.RANGE -> {
                    deliveryDateOttoTextField.visibility = VISIBLE
                }
            }
        }
    var singleDatePickerListener: SingleDateClickListener? = null
    var rangeDatePickerListener: RangeDateClickListener? = null

    /**
     * Order matters: attributes must exist before initUI reads them, and inflation must precede
     * initUI and the touch listeners because both look up child views.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
        initDatePickerTextField()
        initAccessibilityActions()
    }

    private fun inflateView(context: Context) {
        inflate(context, R.layout.component_date_picker, this)
    }

    /**
     * Replaces the long-click action with no custom label; performing it opens the picker flow,
     * and the true result reports it as handled.
     */
    private fun initAccessibilityActions() {
        ViewCompat.replaceAccessibilityAction(
            this,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_LONG_CLICK, null
        ) { _, _ ->
            onDatePickerClicked()
        }
    }

    /**
     * OttoDatePickerAttributes extracts the values from this TypedArray into a mutable holder.
     */
    private fun initAttributes(attrs: AttributeSet?) {
        val array: TypedArray =
                context.obtainStyledAttributes(attrs, R.styleable.OttoDatePickerComponent)
        componentAttributes = OttoDatePickerAttributes(array)
    }

    private fun initDatePickerTextField() {
        setDatePickerToggle(dueDateOttoTextField.editTextView)
        setDatePickerToggle(deliveryDateOttoTextField.editTextView)
    }

    private fun initUI() {
        datePickerType = componentAttributes.datePickerType
        setDatePickerState(componentAttributes.datePickerState)
        setDueDateHintText(componentAttributes.dueDateHintText)
        setDeliveryDateHintText(componentAttributes.deliveryDateHintText)
        setDatePickerErrorText(componentAttributes.datePickerErrorText)
        setDuoDateHintTextFieldContentDescription(componentAttributes.dueDateHintTextFieldContentDescription)
        setDeliveryDateHintTextFieldContentDescription(componentAttributes.deliveryDateHintTextFieldContentDescription)
        setRightIconContentDescription(componentAttributes.rightIconContentDescription)
        setGroupContentDescription(componentAttributes.groupContentDescription)
    }

    /**
     * Only the listener matching datePickerType is notified, and a listener set for the other type
     * is ignored. With no listener nothing is notified, but true is still returned.
     */
    private fun onDatePickerClicked() :Boolean{
        requestFocus()

        when (datePickerType) {
            OttoDatePickerType.SINGLE -> singleDatePickerListener?.onSingleDateClicked(this)
            OttoDatePickerType.RANGE -> rangeDatePickerListener?.onRangeDateClicked(this)
        }
        return true
    }

    /**
     * The resource is resolved to a string immediately; it only becomes visible when the ERROR
     * state is applied later.
     */
    private fun setDatePickerErrorText(@StringRes errorText: Int) {
        componentAttributes.datePickerErrorText = context.getString(errorText)
    }

    private fun setDatePickerErrorText(errorText: String?) {
        componentAttributes.datePickerErrorText = errorText
    }

    /**
     * The state is stored before it is applied. For ERROR with null or empty error text, ERROR is
     * stored but neither field changes appearance, so error text must be set first.
     */
    private fun setDatePickerState(datePickerState: OttoDatePickerState) {
        componentAttributes.datePickerState = datePickerState

        when (datePickerState) {
            OttoDatePickerState.DEFAULT -> {
                setDefaultState()
            }
            OttoDatePickerState.SUCCESS -> {
                setSuccessState()
            }
            OttoDatePickerState.ERROR -> {
                val errorText = componentAttributes.datePickerErrorText
                if (!errorText.isNullOrEmpty()) {
                    setErrorState(componentAttributes.datePickerErrorText)
                }
            }
            OttoDatePickerState.DISABLED -> {
                setDisabledState()
            }
        }
    }

    /**
     * Only ACTION_UP is consumed: performClick keeps click semantics for accessibility, and then
     * the listener is notified. Other actions return false so the EditText still handles them.
     */
    private fun setDatePickerToggle(textInputEditText: TextInputEditText) {
        textInputEditText.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_UP -> {
                    textInputEditText.performClick()
                    onDatePickerClicked()
                    return@setOnTouchListener true
                }
                else -> return@setOnTouchListener false
            }
        }
    }

    private fun setDeliveryDateHintText(hintDeliveryDateText: String?) {
        componentAttributes.deliveryDateHintText = hintDeliveryDateText
        deliveryDateOttoTextField.textInputLayoutView.hint = hintDeliveryDateText
    }

    private fun setDueDateHintText(hintDueDateText: String?) {
        componentAttributes.dueDateHintText = hintDueDateText
        dueDateOttoTextField.textInputLayoutView.hint = hintDueDateText
    }

    /**
     * Each instance's child states then travel inside its own SavedState, not in the shared
     * container keyed by child id.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable?>) {
        // Allow view to restore only itself, not children
        dispatchThawSelfOnly(container)
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable?>) {
        // Allow view to save only itself, not children
        dispatchFreezeSelfOnly(container)
    }

    /**
     * Writes go through OttoTextField.setTextValue, while reads come straight from its edit text.
     */
    var deliverDateText: String?
        get() = deliveryDateOttoTextField.editTextView.text.toString()
        set(date) = deliveryDateOttoTextField.setTextValue(date)

    val deliverDateTextEditable: Editable?
        get() = deliveryDateOttoTextField.editTextView.text

    /**
     * Looked up with findViewById on every access and never cached, so it depends on the layout
     * having been inflated.
     */
    val deliveryDateOttoTextField: OttoTextField
        get() = findViewById(R.id.date_picker_delivery_date_textfield)

    val dueDateOttoTextField: OttoTextField
        get() = findViewById(R.id.date_picker_due_date_textfield)

    var dueDateText: String?
        get() = dueDateOttoTextField.editTextView.text.toString()
        set(date) = dueDateOttoTextField.setTextValue(date)

    val dueDateTextEditable: Editable?
        get() = dueDateOttoTextField.editTextView.text


    /**
     * A state that is not a SavedState is passed to super unchanged. Otherwise this view's own
     * state is restored first, then the children's states when any were saved.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        val savedState =
            state as? SavedState
        if (savedState != null) {
            super.onRestoreInstanceState(savedState.superState)
            val states: SparseArray<Parcelable?>? = savedState.childrenStates
            if (states != null) {
                restoreChildViewStates(this, states)
            }
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Wraps the superclass state and attaches the child states collected by saveChildViewStates.
     */
    override fun onSaveInstanceState(): Parcelable {
        return SavedState(super.onSaveInstanceState()).also { state ->
            state.childrenStates = saveChildViewStates(this)
        }
    }

    /**
     * The parcel holds the superclass fields followed by the sparse array. The Parcel constructor
     * must read them in that same order.
     */
    class SavedState : BaseSavedState {
        var childrenStates: SparseArray<Parcelable?>? = null

        constructor(superState: Parcelable?) : super(superState) {}
        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeSparseArray(childrenStates as SparseArray<Any>)
        }

        /**
         * Used to read [.getSuperState] from
         * android.os.Parcel.
         *
         * Constructor reading from [android.os.Parcel]. Parcel and this constructor should
         * be symmetrical in reading and writing [.getSuperState] object.
         *
         * @param source Parcel to read object from.
         */
        constructor(source: Parcel) : super(source) {
            // SavedState's class loader is used to rebuild the child Parcelables stored in the
            // array.
            childrenStates = source.readSparseArray(SavedState::class.java.classLoader)
        }

        /**
         * CREATOR is the static field Android's Parcelable mechanism uses to rebuild SavedState
         * from a parcel.
         */
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState?> =
                object : Parcelable.Creator<SavedState?> {
                    override fun createFromParcel(source: Parcel): SavedState? {
                        return SavedState(
                            source
                        )
                    }

                    override fun newArray(size: Int): Array<SavedState?>? {
                        return arrayOfNulls(size)
                    }
                }
        }
    }

    /**
     * Public state setters change only the fields; componentAttributes.datePickerState keeps its
     * previous value.
     */
    fun setDefaultState() {
        dueDateOttoTextField.resetState()
        deliveryDateOttoTextField.resetState()
    }

    fun setDeliveryDateHintTextFieldContentDescription(contentDescription: String?) {
        deliveryDateOttoTextField.setTextFieldContentDescription(contentDescription)
    }

    /**
     * Each field's disabled flag is set before its disabled appearance is applied.
     */
    fun setDisabledState() {
        dueDateOttoTextField.disabled = true
        deliveryDateOttoTextField.disabled = true
        dueDateOttoTextField.setDisabledState()
        deliveryDateOttoTextField.setDisabledState()
    }

    fun setDuoDateHintTextFieldContentDescription(contentDescription: String?) {
        dueDateOttoTextField.setTextFieldContentDescription(contentDescription)
    }

    /**
     * Applied to both fields, including the hidden delivery field in SINGLE mode.
     */
    fun setErrorState(@StringRes errorTextResource: Int) {
        dueDateOttoTextField.setErrorState(errorTextResource)
        deliveryDateOttoTextField.setErrorState(errorTextResource)
    }

    fun setGroupContentDescription(contentDescription: String?) {
        this.contentDescription = contentDescription
    }

    /**
     * Calling with no argument clears the listener, because the parameter defaults to null.
     */
    fun setRangeDateClickerListener(clickListener:  RangeDateClickListener? = null) {
        rangeDatePickerListener = clickListener
    }

    /**
     * Both fields get text whatever the type, so in SINGLE mode the hidden delivery field still
     * keeps deliverDate.
     */
    fun setRangeSelectDateText(dueDate: String?, deliverDate: String?) {
        dueDateText = dueDate
        deliverDateText = deliverDate
    }

    /**
     * Sets the same description on the end icon of both fields.
     */
    fun setRightIconContentDescription(contentDescription: String?) {
        dueDateOttoTextField.textInputLayoutView.endIconContentDescription = contentDescription
        deliveryDateOttoTextField.textInputLayoutView.endIconContentDescription =
            contentDescription
    }

    /**
     * Calling with no argument clears the listener, because the parameter defaults to null.
     */
    fun setSingleDateClickerListener(clickListener: SingleDateClickListener? = null) {
        singleDatePickerListener = clickListener
    }

    /**
     * Only the due field changes; the delivery field keeps whatever text it already had.
     */
    fun setSingleSelectDateText(date: String?) {
        dueDateText = date
    }

    fun setSuccessState() {
        dueDateOttoTextField.setSuccessState()
        deliveryDateOttoTextField.setSuccessState()
    }

    fun setErrorState(errorText: String?) {
        dueDateOttoTextField.setErrorState(errorText)
        deliveryDateOttoTextField.setErrorState(errorText)
    }

    /**
     * Being a fun interface, it accepts a lambda, e.g. setSingleDateClickerListener { picker ->
     * ... }.
     */
    fun interface SingleDateClickListener {
        fun onSingleDateClicked(datePickerComponent: OttoDatePickerComponent)
    }

    fun interface RangeDateClickListener {
        fun onRangeDateClicked(datePickerComponent: OttoDatePickerComponent)
    }
}
