/*
 * Implements a form field that looks like a text input but opens a dialog of options instead of
 * taking typed text. XML attributes are read once during construction to pick the layout, the
 * selection type and the initial look. Assigning selectOptionList then builds the list adapter and
 * the dialog and applies any options already marked selected. Selections coming back from the
 * dialog or the adapter go through setText, which moves the field to the populated state before
 * the registered listener is told. The state methods adjust the TextInputLayout's end icon, error
 * and helper text and record a State value.
 */
package com.zalsavel.ui.components.selectcomponent

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.text.InputType
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.google.android.material.textfield.TextInputLayout
import com.zalsavel.ui.extentions.getAppCompatActivity
import com.torlatro.sdk.R

/**
 * Otto SelectComponent.
 */
@Suppress("UNUSED", "TooManyFunctions")
@Deprecated("This component is deprecated, please migrate to OttoSelect")
class SelectComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) :
    FrameLayout(context, attrs, defStyleAttr),
    SelectComponentAdapter.OnSingleItemClicked,
    SelectComponentDialogFragment.OnDialogSingleItemClicked,
    SelectComponentDialogFragment.OnDialogMultipleItemsSelected {

    /**
     * Read only by initAttributes; the init block recycles it, so it must not be read after
     * construction.
     */
    private val attributes: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.OttoSelect)

    private var isMultiSelect = false
    private var isSmall = false
    private var requestFocus = false
    private var disabled = false
    private var helperText: String? = null
    private var hintText: String? = null
    private var iconResId: Int = 0
    private var scContentDescription: String? = null
    private var scNavigationIconContentDescription: String? = null
    private var scCTAContentDescription: String? = null
    /**
     * Holds 0 when the label attribute is missing or is a literal string rather than a resource
     * reference.
     */
    private var titleResId: Int? = null
    private var multiCtaTitleResId: Int? = null
    /**
     * Invoked by both accessibility actions. They read this field when they run, so
     * setSelectButtonOnTouchListener changes what they do.
     */
    private var selectButtonOnTouchListener: () -> Unit = {}
    private var onSingleItemClickedListener: OnSingleItemClicked? = null
    private var onMultipleItemsSelectedListener: OnMultipleItemsSelected? = null
    private var onOptionsShownListener: OnOptionsShownListener? = null
    /**
     * Stays unset until selectOptionList is assigned; reading the property before then throws.
     */
    private lateinit var selectOptionListValue: SelectOptionList
    private val selectButtonTextView: AutoCompleteTextView
    private val selectButtonLayout: TextInputLayout
    /**
     * Only assigned in setSelectAdapter, so getSelectedOptions throws if it is called before
     * selectOptionList is set.
     */
    lateinit var selectAdapter: SelectComponentAdapter
        private set
    /**
     * Stays null until a list is assigned. A tap before that only requests focus and fires the
     * options-shown listener.
     */
    var selectComponentDialog: SelectComponentDialogFragment? = null
        private set

    enum class Type {
        SINGLE,
        SINGLE_RADIOBUTTON,
        MULTI,
    }

    /**
     * Compared only in setDisabledState, where it stops the disabled styling from being applied
     * twice.
     */
    private var state = State.DEFAULT
    private var type = Type.SINGLE

    enum class State(val state: String) {
        DEFAULT("default"),
        POPULATED("populated"),
        ACTIVE("active"),
        ERROR("error"),
        DISABLED("disabled")
    }

    /**
     * Sets/Gets the [SelectOptionList] to be used by the [SelectComponent].
     */
    var selectOptionList: SelectOptionList
        get() = selectOptionListValue
        set(value) {
            // Each assignment rebuilds the adapter and replaces the dialog reference, so a dialog
            // already shown keeps the old list.
            selectOptionListValue = value
            setSelectAdapter()
        }

    init {
        // Assigned here, before the views exist, so the accessibility actions installed later in
        // initChildViews already open the dialog.
        selectButtonOnTouchListener = { onSelectFieldClicked() }

        // Must run before inflateViews, because isSmall chooses which layout is inflated.
        initAttributes()
        inflateViews(context)

        selectButtonTextView = findViewById(R.id.select_button_textview)
        selectButtonLayout = findViewById(R.id.select_button)

        initChildViews(context)
        // Recycled last, after every attribute has been copied into fields.
        attributes.recycle()
    }

    private fun inflateViews(context: Context) {
        if (isSmall) {
            inflate(context, R.layout.select_button_small, this)
        } else {
            inflate(context, R.layout.select_button, this)
        }
    }

    private fun initAccessibility() {
        // Click and long click both run the same handler, labelled with the component's content
        // description.
        ViewCompat.replaceAccessibilityAction(
            selectButtonTextView,
            AccessibilityActionCompat.ACTION_CLICK,
            scContentDescription
        ) { _, _ ->
            selectButtonOnTouchListener()
            true
        }

        ViewCompat.replaceAccessibilityAction(
            selectButtonTextView,
            AccessibilityActionCompat.ACTION_LONG_CLICK,
            scContentDescription
        ) { _, _ ->
            selectButtonOnTouchListener()
            true
        }
    }

    private fun initAttributes() {
        // The attribute's integer is used as an index into Type, so 0 or a missing value gives
        // SINGLE, and 2 gives MULTI.
        type = Type.values()[attributes.getInt(R.styleable.OttoSelect_sc_type, 0)]
        isMultiSelect = type == Type.MULTI
        isSmall = attributes.getBoolean(R.styleable.OttoSelect_sc_useSmall, false)

        disabled = attributes.getBoolean(R.styleable.OttoSelect_sc_disabled, false)

        requestFocus = attributes.getBoolean(R.styleable.OttoSelect_sc_requestFocus, false)
        helperText = attributes.getString(R.styleable.OttoSelect_sc_helperText)
        hintText = attributes.getString(R.styleable.OttoSelect_sc_label)
        titleResId = attributes.getResourceId(R.styleable.OttoSelect_sc_label, 0)
        multiCtaTitleResId = attributes.getResourceId(R.styleable.OttoSelect_sc_multiCtaTitle, 0)
        iconResId = R.drawable.otto_icon_simpleandarrows_simple_arrow_right_m
        scContentDescription = attributes.getString(R.styleable.OttoSelect_sc_contentDescription)
        scNavigationIconContentDescription = attributes.getString(R.styleable.OttoSelect_sc_navigationIconContentDescription)
        scCTAContentDescription = attributes.getString(R.styleable.OttoSelect_sc_ctaContentDescription)
    }

    private fun initChildViews(context: Context) {
        selectButtonLayout.typeface = ResourcesCompat.getFont(context, R.font.zen_screen)
        selectButtonTextView.typeface = ResourcesCompat.getFont(context, R.font.zen_screen)
        selectButtonLayout.hint = hintText
        selectButtonLayout.labelFor = selectButtonTextView.id
        selectButtonLayout.setHintTextAppearance(R.style.OttoTextField_Hint)

        setIconWithTint(iconResId, ContextCompat.getColor(context, R.color.iconDefault))

        // With no cursor and TYPE_NULL input, the field cannot be typed into and behaves as a
        // button.
        selectButtonTextView.isCursorVisible = false
        selectButtonTextView.inputType = InputType.TYPE_NULL

        setOnFocusChangeListener(selectButtonTextView)
        setOnTouchOpenSelectListener(selectButtonTextView)

        if (requestFocus) {
            selectButtonTextView.requestFocus()
        }

        setSelectComponentContentDescription(scContentDescription)

        setHelperText()
        // The state is still DEFAULT at this point, so a disabled attribute always takes effect
        // here.
        setDisabledState()

        initAccessibility()
    }

    /**
     * For multi-select, the selected options are collected in list order and shown as one joined
     * text. For single-select, the require enforces at most one selected option. For example, with
     * A(selected), B and C the field shows "A" and the listener gets position 0.
     */
    private fun initDefaultOptions(selectOptions: SelectOptionList) {
        if (isMultiSelect) {
            val list = ArrayList<SelectOption>().apply {
                for (option in selectOptions.selectOptions) {
                    if (option.state == SelectOptionState.SELECTED) {
                        add(option)
                    }
                }
            }
            onMultipleItemsSelected(list)
        } else {
            require(selectOptions.selectOptions.count { it.state == SelectOptionState.SELECTED } <= 1) {
                "Single select can not have multiple selected options"
            }
            // The caller only calls this after checking that some option is SELECTED, so first
            // does not throw here.
            val selectedItem = selectOptions.selectOptions.first { it.state == SelectOptionState.SELECTED }
            onSingleItemClicked(selectedItem, selectOptions.selectOptions.indexOf(selectedItem))
        }
    }

    private fun initSelectListDialogFragment() {
        // When no AppCompatActivity can be found from the context, nothing is shown.
        getAppCompatActivity(context)?.let { appCompatActivity ->
            val fragmentManager = appCompatActivity.supportFragmentManager
            selectComponentDialog?.let {
                // Pending transactions are run before isAdded is read, so a show from a quick
                // second tap that is still queued counts as added and is not shown twice.
                fragmentManager.executePendingTransactions()
                if (!it.isAdded) {
                    it.show(fragmentManager, DIALOG)
                }
            }
        }
    }

    /**
     * Focus comes first, then the dialog is shown, then the options-shown listener is notified,
     * even when the dialog was already showing.
     */
    private fun onSelectFieldClicked() {
        selectButtonTextView.requestFocus()
        initSelectListDialogFragment()
        onOptionsShownListener?.onOptionsShown()
    }

    private fun setItemIcon(iconResId: Int?) {
        // Only the SINGLE type shows a start icon; SINGLE_RADIOBUTTON, MULTI and a null icon id
        // all clear it.
        if (iconResId != null && type == Type.SINGLE) {
            val drawable = VectorDrawableCompat.create(context.resources, iconResId, context.theme)!!.let {
                DrawableCompat.wrap(it).mutate()
            }.mutate()
            (drawable as VectorDrawableCompat).setTint(
                ResourcesCompat.getColor(resources, R.color.iconDefault, context.theme)
            )
            selectButtonLayout.startIconDrawable = drawable
        } else {
            selectButtonLayout.startIconDrawable = null
        }
    }

    private fun setOnFocusChangeListener(autoCompleteTextView: AutoCompleteTextView) {
        autoCompleteTextView.setOnFocusChangeListener { editText, hasFocus ->
            if (!hasFocus) {
                // Losing focus clears any error and goes back to DEFAULT, so an error set while
                // unfocused lasts until the next focus loss.
                resetState()
            }
        }
    }

    private fun setOnTouchOpenSelectListener(autoCompleteTextView: AutoCompleteTextView) {
        // Only ACTION_DOWN is handled, and it is consumed; performClick keeps the click reported
        // for accessibility before the dialog opens.
        autoCompleteTextView.setOnTouchListener { editText, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                autoCompleteTextView.performClick()
                onSelectFieldClicked()
                true
            } else {
                false
            }
        }
    }

    private fun setPopulatedState() {
        // Clears any error and restores the default arrow that setActiveState may have replaced.
        selectButtonLayout.error = null
        setIconWithTint(iconResId, ContextCompat.getColor(context, R.color.iconDefault))
        state = State.POPULATED
    }

    private fun setSelectAdapter() {
        val selectOptions = selectOptionList.selectOptions
        // The component is passed as the adapter's listener, so adapter selections come back
        // through onSingleItemClicked or onMultipleItemsSelected.
        selectAdapter = SelectComponentAdapter(context, selectOptions, this, type, this)

        selectComponentDialog = SelectComponentDialogFragment.newInstance(
            selectOptionList = selectOptionList,
            titleResId = titleResId,
            multiCtaTitleResId = multiCtaTitleResId,
            type = type,
            navigationIconContentDescription = scNavigationIconContentDescription,
            ctaContentDescription = scCTAContentDescription,
            multipleItemsListener = this,
            singleItemClickListener = this
        )

        selectButtonTextView.setAdapter(selectAdapter)

        // Preselected options are applied only if at least one option is SELECTED; otherwise the
        // field text is left as it was.
        if (selectOptionList.selectOptions.isNotEmpty()) {
            if (selectOptionList.selectOptions.any { it.state == SelectOptionState.SELECTED }) {
                initDefaultOptions(selectOptionList)
            }
        }
    }

    override fun dialogMultipleItemsSelected(selectedOptions: List<SelectOption>) {
        // joinToString uses ", " as its separator, so options named Red and Blue show as "Red,
        // Blue".
        setText(selectedOptions.joinToString { it.name })
        onMultipleItemsSelectedListener?.multipleItemsSelected(selectedOptions)
    }

    override fun dialogSingleItemClicked(option: SelectOption, position: Int) {
        setText(option.name)
        setItemIcon(option.iconResId)
        onSingleItemClickedListener?.singleItemClicked(option, position)
    }

    /**
     * Restores the default touch handler after setSelectButtonOnTouchListener has replaced it. The
     * accessibility actions keep the last block that was set.
     */
    fun enableSelectButtonOnTouchOpenSelect() = setOnTouchOpenSelectListener(selectButtonTextView)

    fun getSelectedOptions(): List<SelectOption> {
        return selectAdapter.selectedItems
    }

    override fun onMultipleItemsSelected(selectedOptions: List<SelectOption>) {
        // Does the same as the dialog callback above, so text and listener behave alike whichever
        // source reports the selection.
        setText(selectedOptions.joinToString { it.name })
        onMultipleItemsSelectedListener?.multipleItemsSelected(selectedOptions)
    }

    override fun onSingleItemClicked(option: SelectOption, position: Int) {
        setText(option.name)
        setItemIcon(option.iconResId)
        onSingleItemClickedListener?.singleItemClicked(option, position)
    }

    /**
     * Also called when the field loses focus. It leaves the text in place but sets the state to
     * DEFAULT, not POPULATED.
     */
    fun resetState() {
        selectButtonLayout.error = null
        setIconWithTint(iconResId, ContextCompat.getColor(context, R.color.iconDefault))
        state = State.DEFAULT
    }

    /**
     * Swaps in the up arrow, which later stays until resetState, setPopulatedState or
     * setDisabledState puts iconResId back.
     */
    fun setActiveState() {
        selectButtonTextView.requestFocus()
        setIconWithTint(
            R.drawable.otto_icon_simpleandarrows_simple_arrow_up_m,
            ContextCompat.getColor(context, R.color.iconDefault)
        )
        state = State.ACTIVE
    }

    fun setDisabledState() {
        // Only the XML attribute sets disabled, so calling this has no effect on a field that was
        // not declared disabled.
        if (disabled) {
            if (state != State.DISABLED) {
                selectButtonLayout.isHintEnabled = false
                selectButtonTextView.isFocusableInTouchMode = false
                selectButtonTextView.isClickable = false
                selectButtonTextView.isLongClickable = false
                selectButtonTextView.isEnabled = false
                selectButtonLayout.setBoxBackgroundColor(
                    ContextCompat.getColor(context, R.color.backgroundGroupedPrimary)
                )
                selectButtonLayout.setBoxStrokeColor(
                    ContextCompat.getColor(context, R.color.textfield_border_selector)
                )
                setIconWithTint(iconResId, ContextCompat.getColor(context, R.color.iconDisabled))
                state = State.DISABLED
            }
        }
    }

    /**
     * Sets the error state of the SelectComponent.
     * @param errorTextResource String resource that defines the error text
     */
    fun setErrorState(@StringRes errorTextResource: Int) {
        // The warning icon replaces the layout's default error icon.
        selectButtonLayout.error = context.getString(errorTextResource)
        selectButtonLayout.errorIconDrawable =
            VectorDrawableCompat.create(resources, R.drawable.otto_icon_circles_warning_s, context.theme)
        // Adds grid_1x of top padding to the error text view found by this id.
        findViewById<AppCompatTextView>(R.id.textinput_error).apply {
            setPadding(0, resources.getDimension(R.dimen.grid_1x).toInt(), 0, 0)
        }
        state = State.ERROR
    }

    fun setHelperText() {
        // Blank or missing helper text leaves helper text off.
        if (!helperText.isNullOrBlank()) {
            selectButtonLayout.isHelperTextEnabled = true
            selectButtonLayout.helperText = helperText
            findViewById<AppCompatTextView>(R.id.textinput_helper_text).apply {
                setPadding(0, resources.getDimension(R.dimen.grid_1x).toInt(), 0, 0)
            }
        }
    }

    /**
     * Set an icon with tint to display at the end of the selectButton
     *
     * @param iconResId Resource ID of the icon to display
     * @param tintColor Tint color of the icon to display
     */
    fun setIconWithTint(@DrawableRes iconResId: Int, @ColorInt tintColor: Int) {
        // A resource id of 0 or less is ignored, so the current end icon remains.
        if (iconResId > 0) {
            val drawable = VectorDrawableCompat.create(context.resources, iconResId, context.theme)!!
                .let {
                    DrawableCompat.wrap(it).mutate()
                }
            val states =
                arrayOf(intArrayOf(android.R.attr.state_activated), intArrayOf(-android.R.attr.state_activated))
            val colors = intArrayOf(tintColor, tintColor)
            // The custom end-icon mode is set first so that the drawable assigned next is the one
            // displayed.
            selectButtonLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
            selectButtonLayout.endIconDrawable = drawable
            selectButtonLayout.endIconTintList = ColorStateList(states, colors)
            DrawableCompat.setTint(drawable, tintColor)
        }
    }

    fun setOnMultipleItemsSelectedListener(listener: OnMultipleItemsSelected) {
        this.onMultipleItemsSelectedListener = listener
    }

    fun setOnOptionsShownListener(listener: OnOptionsShownListener) {
        this.onOptionsShownListener = listener
    }

    fun setOnSingleItemClickedListener(listener: OnSingleItemClicked) {
        this.onSingleItemClickedListener = listener
    }

    /**
     * Replaces the default behaviour: the dialog no longer opens on touch or through accessibility
     * unless the block does it. The default empty block makes the field do nothing when tapped.
     */
    fun setSelectButtonOnTouchListener(block: () -> Unit = {}) {
        this.selectButtonOnTouchListener = block
        selectButtonTextView.setOnTouchListener { editText, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                selectButtonTextView.performClick()
                block()
                true
            } else {
                false
            }
        }
    }

    /**
     * Set content description for the select component
     *
     * @param contentDescription description of the component
     */
    fun setSelectComponentContentDescription(contentDescription: String?) {
        selectButtonLayout.contentDescription = contentDescription
    }

    fun setText(text: String) {
        // Even an empty string moves the state to POPULATED and clears the error.
        setPopulatedState()
        selectButtonTextView.setText(text)
    }

    companion object {
        /**
         * Fragment tag used when the dialog is shown.
         */
        private const val DIALOG = "dialog"
    }

    /**
     * Receives the chosen option and its index after the field text and start icon have been
     * updated.
     */
    interface OnSingleItemClicked {
        fun singleItemClicked(option: SelectOption, position: Int)
    }

    /**
     * Receives the full current selection, not only the change, after the joined text is set.
     */
    interface OnMultipleItemsSelected {
        fun multipleItemsSelected(selectedOptions: List<SelectOption>)
    }

    /**
     * Fires on each open through the default handler, after the dialog show has been requested.
     */
    interface OnOptionsShownListener {
        fun onOptionsShown()
    }
}

/**
 * A null block still installs a listener, and it replaces any previous one, so passing null
 * silences selection callbacks.
 */
fun SelectComponent.setOnMultipleItemsSelectedListener(block: ((selectedOptions: List<SelectOption>) -> Unit)?)
		= setOnMultipleItemsSelectedListener(object : SelectComponent.OnMultipleItemsSelected {
	override fun multipleItemsSelected(selectedOptions: List<SelectOption>) {
		block?.invoke(selectedOptions)
	}
})

/**
 * Like the other lambda wrappers, passing null replaces the earlier listener with one that does
 * nothing.
 */
fun SelectComponent.setOnOptionsShownListener(block: (() -> Unit)?)
		= setOnOptionsShownListener(object : SelectComponent.OnOptionsShownListener {
	override fun onOptionsShown() {
		block?.invoke()
	}
})

/**
 * Passes the option and its position on unchanged, after the component has set its text and icon.
 */
fun SelectComponent.setOnSingleItemClickedListener(block: ((option: SelectOption, position: Int) -> Unit)?)
		= setOnSingleItemClickedListener(object : SelectComponent.OnSingleItemClicked {
	override fun singleItemClicked(option: SelectOption, position: Int) {
		block?.invoke(option, position)
	}
})
