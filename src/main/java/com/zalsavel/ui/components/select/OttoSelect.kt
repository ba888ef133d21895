/*
 * Shows a read-only text field that opens a dialog fragment of options when clicked, and takes the
 * picks back through onItemsSelected. onItemsSelected writes the chosen names into the field and,
 * for clicks, notifies the single or multiple listener. Construction reads styled attributes,
 * inflates a small or regular layout and then configures the field. Supplying an option list that
 * has SELECTED entries replays them through the same callback without firing listeners, so
 * setSelectType should come before setSelectOptionList. Instance state is a Bundle holding the
 * super state, the field text and the option list.
 */
package com.zalsavel.ui.components.select

import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.os.Parcelable
import android.text.InputType
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.textfield.TextInputEditText
import com.zalsavel.ui.components.textfield.OttoTextField
import com.zalsavel.ui.extentions.getAppCompatActivity
import com.torlatro.sdk.R

class OttoSelect : ConstraintLayout, OttoSelectOptionsDialogFragment.OnDialogItemSelected {
    private var isMultiSelect: Boolean = false
    private lateinit var componentAttributes: OttoSelectAttributes
    private var onSingleItemClickedListener: OnSingleItemClicked? = null
    private var onMultipleItemsSelectedListener: OnMultipleItemsSelected? = null
    private var selectOptionsDialog: OttoSelectOptionsDialogFragment? = null
    /**
     * Selection is read from each option's state flag in selectOptionList (see
     * getSelectedOptions), not from this list.
     */
    private var selectedItems: List<OttoSelectOption> = emptyList()
    private var selectType: OttoSelectType = OttoSelectType.SINGLE
    private var selectButtonOnTouchListener: () -> Unit = {
        onSelectFieldClicked()
    }
    private lateinit var attributes: TypedArray
    private var selectOptionList: OttoSelectOptionList? = null
    private var helperText: String? = null
    private var titleText: String? = null

    private var multiCtaText: String? = null
    private var ctaContentDescription: String? = null
    private var navigationIconContentDescription: String? = null

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        // The order matters: componentAttributes is built from this TypedArray, inflateViews reads
        // isSmall from it, and initUI needs the inflated select_text_field.
        attributes =
            context.obtainStyledAttributes(attrs, R.styleable.OttoSelect, defStyleAttr, R.style.OttoSelect)
        initAttributes(attrs)
        inflateViews(context)
        initUI()
    }

    private fun inflateViews(context: Context) {
        when {
            // The two conditions are complements, so exactly one layout is inflated.
            componentAttributes.isSmall -> inflate(context, R.layout.component_select_small, this)
            componentAttributes.isSmall.not() -> inflate(context, R.layout.component_select, this)
        }
    }

    private fun initAttributes(attrs: AttributeSet?) {
        componentAttributes = OttoSelectAttributes(attributes)
    }

    fun getSelectComponentDialog() = selectOptionsDialog

    fun getSelectOptionList(): OttoSelectOptionList? = selectOptionList

    fun getSelectTextField(): OttoTextField = findViewById(R.id.select_text_field)

    private fun initDefaultOptions(selectOptions: OttoSelectOptionList) {
        // Only MULTIPLE allows several preselected options; for example, two SELECTED entries in
        // SINGLE or SINGLE_RADIO_BUTTON mode throw IllegalArgumentException.
        if (!isMultiSelect && selectOptions.selectOptions.count { it.state == OttoSelectOptionState.SELECTED } > 1) {
            throw IllegalArgumentException(
                "Single select can not have multiple selected options"
            )
        }
        // withClickEvent is false, so text and icon reflect the preset selection while no listener
        // is called.
        onItemsSelected(selectOptions.selectOptions.filter { it.state == OttoSelectOptionState.SELECTED }, false)
    }

    /**
     * Same display logic as onItemsSelected, but here listeners are notified unconditionally
     * rather than only for click events.
     */
    private fun initItemsSelected(options: List<OttoSelectOption>) {
        when (selectType) {
            OttoSelectType.SINGLE -> {
                if (options.isNotEmpty()) {
                    setText(options[0].name)
                    setItemIcon(iconResId = options[0].iconResId)
                    onSingleItemClickedListener?.singleItemClicked(options[0])
                }
            }

            OttoSelectType.SINGLE_RADIO_BUTTON -> {
                if (options.isNotEmpty()) {
                    setText(options[0].name)
                    setItemIcon(iconResId = options[0].iconResId)
                    onSingleItemClickedListener?.singleItemClicked(options[0])
                }
            }

            OttoSelectType.MULTIPLE -> {
                setText(options.joinToString { it.name })
                onMultipleItemsSelectedListener?.multipleItemsSelected(options)
            }
        }
    }

    private fun initSelectListDialogFragment() {
        // Nothing opens if no AppCompatActivity can be resolved from the context or no option list
        // has been set.
        getAppCompatActivity(context)?.supportFragmentManager?.let { fragmentManager ->
            if (selectOptionsDialog != null) {
                // Any earlier dialog is dismissed first, so repeated clicks do not stack dialogs.
                selectOptionsDialog?.dismiss()
            }

            selectOptionList?.let {
                val dialogFragment =
                    OttoSelectOptionsDialogFragment.newInstance(
                        options = it.selectOptions,
                        title = titleText,
                        multiCtaText = multiCtaText,
                        selectType = selectType,
                        navigationIconContentDescription = navigationIconContentDescription,
                        ctaContentDescription = ctaContentDescription,
                        itemSelectedListener = this
                    )
                selectOptionsDialog = dialogFragment
                // A freshly created fragment is not yet added; pending transactions such as the
                // dismiss above are flushed before show.
                if (selectOptionsDialog?.isAdded == false) {
                    fragmentManager.executePendingTransactions()
                    selectOptionsDialog?.show(fragmentManager, DIALOG)
                }
            }
        }
    }

    private fun initUI() {
        with(getSelectTextField()) {
            componentAttributes.apply {
                setHintText(hint = hintText)
                setTfcDisabled(isTfcDisabled = isDisabled)
                setRequestFocus(hadRequestedFocus = requestFocus)
                setHelperText(helperText = this.helperText)
                setPlaceHolderText(placeHolderText)
                setSelectType(componentAttributes.selectType)
            }

            setRightIconWithTint(
                drawableIcon = R.drawable.otto_icon_simpleandarrows_simple_arrow_right_m,
                themeColor = ContextCompat.getColor(context, R.color.iconDefault)
            )

            // The edit text takes no focus, shows no cursor and uses TYPE_NULL, so no keyboard
            // appears and a click opens the dialog instead.
            with(editTextView) {
                isFocusable = false
                isFocusableInTouchMode = false
                isCursorVisible = false
                inputType = InputType.TYPE_NULL
                setOnTouchOpenSelectListener(this)
            }

            titleText = componentAttributes.hintText

            setMultiCtaText(componentAttributes.multiCtaText)

            setSelectComponentContentDescription(componentAttributes.contentDescription)

            setNavigationIconContentDescription(componentAttributes.navigationIconContentDescription)

            setCTAContentDescription(componentAttributes.ctaContentDescription)

            setDisabledState()
        }
    }

    private fun onSelectFieldClicked() {
        initSelectListDialogFragment()
    }

    private fun setItemIcon(iconResId: Int?) {
        // The left icon is only set in SINGLE mode; SINGLE_RADIO_BUTTON and a null iconResId leave
        // the current icon unchanged.
        if (iconResId != null && selectType == OttoSelectType.SINGLE) {
            getSelectTextField().setLeftIconWithTint(
                drawableIcon = iconResId,
                themeColor = ResourcesCompat.getColor(resources, R.color.iconDefault, context.theme)
            )
        }
    }

    private fun setOnTouchOpenSelectListener(editText: TextInputEditText) {
        editText.setOnClickListener {
            onSelectFieldClicked()
        }
    }

    private fun setSelectAdapter() {
        selectOptionList?.let {
            // The field text is only replaced when at least one option is SELECTED, so restored
            // text survives a list with no selection.
            if (it.selectOptions.any { option -> option.state == OttoSelectOptionState.SELECTED }) {
                initDefaultOptions(it)
            }
        }
    }

    // Only this view's own state is saved and restored, not that of its children.
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    /**
     * The child text field's text is carried inside this view's own Bundle instead of in the
     * children's saved state.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    fun getSelectedOptions(): List<OttoSelectOption> {
        // Returns an empty list when no option list has been set.
        return selectOptionList?.selectOptions?.filter { it.state == OttoSelectOptionState.SELECTED } ?: emptyList()
    }

    /**
     * Called by the dialog with withClickEvent true and by initDefaultOptions with false;
     * listeners fire only in the first case.
     */
    override fun onItemsSelected(options: List<OttoSelectOption>, withClickEvent: Boolean) {
        when (selectType) {
            OttoSelectType.SINGLE -> {
                // Only the first option counts in single modes; an empty list leaves the field
                // unchanged.
                if (options.isNotEmpty()) {
                    setText(options[0].name)
                    setItemIcon(iconResId = options[0].iconResId)
                    if (withClickEvent) onSingleItemClickedListener?.singleItemClicked(options[0])
                }
            }

            OttoSelectType.SINGLE_RADIO_BUTTON -> {
                if (options.isNotEmpty()) {
                    setText(options[0].name)
                    setItemIcon(iconResId = options[0].iconResId)
                    if (withClickEvent) onSingleItemClickedListener?.singleItemClicked(options[0])
                }
            }

            OttoSelectType.MULTIPLE -> {
                // joinToString uses ", " as separator, so names A and B give "A, B"; an empty list
                // clears the field to "".
                setText(options.joinToString { it.name })
                if (withClickEvent) onMultipleItemsSelectedListener?.multipleItemsSelected(options)
            }
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            // The saved text is restored first, then setSelectOptionList may overwrite it by
            // replaying the SELECTED options.
            getSelectTextField().setTextValue(state.getString(PARAM_OPTION_VALUE))

            (state.getParcelable<Parcelable>(PARAM_OPTIONS_VALUE) as? OttoSelectOptionList)?.let(::setSelectOptionList)

            // The parent's state was nested under PARAM_SUPER_STATE by onSaveInstanceState; a
            // non-Bundle state goes to the parent unchanged.
            super.onRestoreInstanceState(state.getParcelable(PARAM_SUPER_STATE))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        // The keys match those read back in onRestoreInstanceState; the option list is stored as a
        // Parcelable.
        return Bundle().also {
            it.putParcelable(PARAM_SUPER_STATE, super.onSaveInstanceState())
            it.putString(PARAM_OPTION_VALUE, getSelectTextField().getText())
            it.putParcelable(PARAM_OPTIONS_VALUE, getSelectOptionList())
        }
    }

    fun resetState() {
        getSelectTextField().resetState()
    }

    /**
     * Stored values like this one are passed to the dialog the next time it is created, not to one
     * already showing.
     */
    fun setCTAContentDescription(ctaContentDescription: String?) {
        this.ctaContentDescription = ctaContentDescription
    }

    fun setDisabledState() {
        getSelectTextField().setDisabledState()
    }

    fun setErrorState(errorTextResource: Int) {
        getSelectTextField().setErrorState(errorTextResource)
    }

    fun setHelperText(helperText: CharSequence) {
        getSelectTextField().setHelperText(helperText)
    }

    fun setMultiCtaText(multiCtaText: String?) {
        this.multiCtaText = multiCtaText
    }

    fun setNavigationIconContentDescription(navigationIconContentDescription: String?) {
        this.navigationIconContentDescription = navigationIconContentDescription
    }

    fun setOnMultipleItemsSelectedListener(listener: OnMultipleItemsSelected) {
        onMultipleItemsSelectedListener = listener
    }

    fun setOnSingleItemClickedListener(listener: OnSingleItemClicked) {
        onSingleItemClickedListener = listener
    }

    /**
     * Replaces the edit text's click listener set in initUI, so the options dialog no longer opens
     * unless the block does it.
     */
    fun setSelectButtonOnTouchListener(block: () -> Unit = {}) {
        selectButtonOnTouchListener = block
        getSelectTextField().editTextView.setOnClickListener {
            block()
        }
    }

    fun setSelectComponentContentDescription(contentDescription: String?) {
        setContentDescription(contentDescription)
    }

    fun setSelectOptionList(options: OttoSelectOptionList) {
        // Replaying preselected options uses the current selectType, so the type should be set
        // before the list.
        selectOptionList = options
        setSelectAdapter()
    }

    fun setSelectType(selectType: OttoSelectType) {
        this.selectType = selectType
        // isMultiSelect is true only for MULTIPLE; both single variants count as single select in
        // initDefaultOptions.
        this.isMultiSelect = (this.selectType == OttoSelectType.MULTIPLE)
    }

    fun setText(text: String) {
        getSelectTextField().setTextValue(text)
    }

    /**
     * Receives the first chosen option in SINGLE and SINGLE_RADIO_BUTTON modes.
     */
    interface OnSingleItemClicked {
        fun singleItemClicked(option: OttoSelectOption?)
    }

    /**
     * Receives every chosen option in MULTIPLE mode, possibly an empty list.
     */
    interface OnMultipleItemsSelected {
        fun multipleItemsSelected(selectedOptions: List<OttoSelectOption>?)
    }

    companion object {
        /**
         * Fragment manager tag under which the options dialog is shown.
         */
        private const val DIALOG = "OttoSelectOptionsDialogFragment"
        /**
         * Bundle key for the option list in saved state.
         */
        private const val PARAM_OPTIONS_VALUE = "optionsValue"
        /**
         * Bundle key for the field's displayed text in saved state.
         */
        private const val PARAM_OPTION_VALUE = "optionValue"
        /**
         * Bundle key for the parent view's own saved state.
         */
        private const val PARAM_SUPER_STATE = "superState"
    }
}
