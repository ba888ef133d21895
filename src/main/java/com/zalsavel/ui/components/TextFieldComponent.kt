/*
 * Builds a form text field from a TextInputLayout and TextInputEditText inflated into this
 * ConstraintLayout and configured from OttoTextField styled attributes. The constructor reads
 * every attribute into private fields, inflates the small or regular layout, binds the two
 * children, then applies icons, listeners, helper text, value, accessibility delegate and disabled
 * look in that order. One state field (DEFAULT, SUCCESS, ERROR, DISABLED) is shared by the
 * set…State methods, the text watchers and state saving, and the watchers read it to pick the end
 * icon. Instance state travels in one Bundle holding the text, error text and state name instead
 * of the children's own saved state.
 */
package com.zalsavel.ui.components

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zalsavel.ui.extentions.disableCopyPaste
import com.torlatro.sdk.R

@Deprecated("This component is deprecated, please migrate to OttoTextField")
class TextFieldComponent : ConstraintLayout {

    /**
     * Saving and restoring use the constant name (for example "ERROR") through name and valueOf,
     * not the lowercase state string.
     */
    enum class State(val state: String) {
        ERROR("error"),
        SUCCESS("success"),
        DEFAULT("default"),
        DISABLED("disabled")
    }

    /**
     * Delegates to the three-argument constructor with the component's default style.
     */
    constructor(context: Context) : this(context, null, R.style.TextFieldComponent_Otto)

    constructor(context: Context, attributeSet: AttributeSet?) : this(
        context,
        attributeSet,
        R.style.TextFieldComponent_Otto
    )

    /**
     * Order matters: initAttributes must run before inflateViews because isSmall picks the layout,
     * findViewById only works after inflation, and initChildViews reads the fields filled from the
     * attributes. The TypedArray is recycled last, after every read.
     */
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.style.TextFieldComponent_Otto) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        attributes = context.obtainStyledAttributes(attrs, R.styleable.OttoTextField)

        initAttributes()
        inflateViews(context)

        textInputLayout = findViewById(R.id.text_field_layout)
        textInputEditText = findViewById(R.id.text_field_edit_text)

        initChildViews(context)
        attributes.recycle()
    }

    /**
     * Valid only inside the constructor, which recycles it once initialisation is done.
     */
    private lateinit var attributes: TypedArray

    private val textInputLayout: TextInputLayout
    private val textInputEditText: TextInputEditText

    private var tfcContentDescription: String? = null
    private var hintText: String? = null
    private var helperText: String? = null
    private var textValue: String? = null

    /**
     * Read by setDisabledState, which applies the disabled look only while this is true.
     */
    var disabled = false

    private var isSmall = false
    private var inputType = 0
    private var leftIconResId = 0
    private var rightIconResId = 0
    private var leftIcon: Drawable? = null
    private var rightIcon: Drawable? = null
    private var leftIconDescription: String? = null
    private var rightIconDescription: String? = null
    /**
     * Notified after the clear-button tap has emptied the field.
     */
    var textFieldClearClickedListener: TextFieldClearClickedListener? = null

    private var sensitiveData = false
    private var sandboxMode = false
    private var enableClearButton = false
    private var requestFocus = false
    /**
     * Starts as DEFAULT and is changed only by resetState, setSuccessState, setErrorState and
     * setDisabledState.
     */
    private var state: State = State.DEFAULT

    val editTextView: TextInputEditText
        get() = this.textInputEditText

    /**
     * Returns the edit text's content as a String built through a string template.
     */
    val text: String
        get() = "${editTextView.text}"

    val textInputLayoutView: TextInputLayout
        get() = this.textInputLayout

    /**
     * The small layout is chosen only when tfc_useSmall is true; both layouts must contain
     * text_field_layout and text_field_edit_text for the constructor's lookups.
     */
    private fun inflateViews(context: Context) {
        if (isSmall) {
            inflate(context, R.layout.text_field_small, this)
        } else if (!isSmall) {
            inflate(context, R.layout.text_field, this)
        }
    }

    /**
     * Boolean flags default to false, icon ids and inputType to 0 and strings to null when the
     * attribute is absent.
     */
    private fun initAttributes() {
        sensitiveData = attributes.getBoolean(R.styleable.OttoTextField_tfc_sensitiveData, false)
        sandboxMode = attributes.getBoolean(R.styleable.OttoTextField_tfc_sandbox, false)
        isSmall = attributes.getBoolean(R.styleable.OttoTextField_tfc_useSmall, false)
        enableClearButton = attributes.getBoolean(R.styleable.OttoTextField_tfc_enableClearButton, false)
        disabled = attributes.getBoolean(R.styleable.OttoTextField_tfc_disabled, false)
        requestFocus = attributes.getBoolean(R.styleable.OttoTextField_tfc_requestFocus, false)
        leftIconResId = attributes.getResourceId(R.styleable.OttoTextField_tfc_leftIcon, 0)
        rightIconResId = attributes.getResourceId(R.styleable.OttoTextField_tfc_rightIcon, 0)
        leftIconDescription = attributes.getString(R.styleable.OttoTextField_tfc_leftIcon_description)
        rightIconDescription = attributes.getString(R.styleable.OttoTextField_tfc_rightIcon_description)
        tfcContentDescription = attributes.getString(R.styleable.OttoTextField_tfc_contentDescription)
        helperText = attributes.getString(R.styleable.OttoTextField_tfc_helperText)
        textValue = attributes.getString(R.styleable.OttoTextField_tfc_textValue)
        inputType = attributes.getInt(R.styleable.OttoTextField_tfc_inputType, 0)
        hintText = attributes.getString(R.styleable.OttoTextField_tfc_label)
    }

    private fun initChildViews(context: Context) {
        // Font loading is skipped in the layout editor preview.
        if (!isInEditMode) {
            textInputLayout.typeface = ResourcesCompat.getFont(context, R.font.zen_screen)
        }

        textInputLayout.apply {
            hint = hintText
            setHintTextAppearance(R.style.OttoTextField_Hint)
        }

        // When tfc_inputType is absent the edit text receives inputType 0.
        textInputEditText.inputType = inputType

        // Icon ids of 0 are ignored by the icon setters, so a field without tfc_leftIcon or
        // tfc_rightIcon gets no start or end icon here.
        setLeftIconWithTint(leftIconResId, ContextCompat.getColor(context, R.color.iconDefault))
        setRightIconWithTint(rightIconResId, ContextCompat.getColor(context, R.color.iconDefault))
        if (enableClearButton) {
            setClearTextFieldButton(textInputEditText)
        }
        // Exact match on TYPE_CLASS_TEXT (0x1) or TYPE_TEXT_VARIATION_PASSWORD (0x80), that is
        // 0x81. A value with any extra flag, such as a capitalisation flag, does not match and
        // gets no toggle. A view keeps one touch listener, so when the clear button is also
        // enabled, the toggle's listener set here replaces the clear listener.
        if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT) {
            setPasswordVisibilityToggle(textInputEditText)
        }
        if (sensitiveData) {
            textInputEditText.disableCopyPaste()
        }
        if (sandboxMode) {
            setSandboxTextListener(textInputEditText)
        }
        if (requestFocus) {
            textInputEditText.requestFocus()
        }

        // Helper text, value and content description run after the listeners, so setTextValue
        // already fires the watchers installed above.
        setHelperText(helperText)
        setTextValue(textValue)
        setTextFieldContentDescription(tfcContentDescription)

        // Runs last so the disabled colours override the default icon tints set earlier.
        setDisabledState()
    }

    private fun setClearTextFieldButton(editText: TextInputEditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // The cross replaces the right icon only in DEFAULT, so the success and error
                // icons are not overwritten while typing. When rightIconResId is 0 in DEFAULT, the
                // end icon is removed.
                if (editable.isNotEmpty() && state === State.DEFAULT) {
                    // With text present in DEFAULT, the cross replaces the right icon. Outside
                    // DEFAULT the final branch reapplies rightIconResId with the default tint,
                    // which has no effect when the id is 0 because setRightIconWithTint ignores
                    // ids of 0 or less.
                    setRightIconWithTint(
                        R.drawable.otto_icon_circles_circle_cross_s,
                        ContextCompat.getColor(editText.context, R.color.iconDefault)
                    )
                } else if (rightIconResId == 0 && state === State.DEFAULT) {
                    textInputLayout.endIconMode = TextInputLayout.END_ICON_NONE
                } else {
                    setRightIconWithTint(
                        rightIconResId,
                        ContextCompat.getColor(editText.context, R.color.iconDefault)
                    )
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // A tap counts as a clear when it ends inside the right compound padding; for example,
        // with width 300 and compoundPaddingRight 48, any ACTION_UP with x at or above 252 clears.
        // Returning true consumes that event; other touches fall through to normal editing.
        editText.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && event.x >= editText.width - editText.compoundPaddingRight) {
                editText.requestFocus()
                // Clearing fires the text watcher, which restores the right icon or removes the
                // end icon before the listener is notified.
                editText.setText("")
                textFieldClearClickedListener?.onClearTextFieldClicked()
                return@setOnTouchListener true
            }
            false
        }

        // On focus, an empty or null text shows the configured right icon and a non-empty text
        // shows the cross. On losing focus the configured right icon is always reapplied.
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && textInputEditText.text?.isEmpty() != false) {
                setRightIconWithTint(
                    rightIconResId,
                    ContextCompat.getColor(editText.context, R.color.iconDefault)
                )
            } else if (hasFocus) {
                setRightIconWithTint(
                    R.drawable.otto_icon_circles_circle_cross_s,
                    ContextCompat.getColor(editText.context, R.color.iconDefault)
                )
            } else {
                setRightIconWithTint(
                    rightIconResId,
                    ContextCompat.getColor(editText.context, R.color.iconDefault)
                )
            }
        }
    }

    private fun setPasswordVisibilityToggle(editText: TextInputEditText) {
        if (!editText.isInEditMode) {
            editText.typeface = ResourcesCompat.getFont(editText.context, R.font.zen_screen)
        }

        // Captured by both the watcher and the touch listener below, so the two closures share one
        // visibility flag per field.
        var isPasswordVisible = false

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                editable?.run {
                    // Shows the eye icon once text exists while hidden. While visible, typing
                    // leaves the hide icon from the last tap in place.
                    if (length > 0 && !isPasswordVisible) {
                        setRightIconWithTint(
                            R.drawable.otto_icon_symbols_show_s,
                            ContextCompat.getColor(editText.context, R.color.iconDefault)
                        )
                    }
                }
            }
        })

        // Uses the same right-edge hit test as the clear button. Each tap flips between 0x81
        // (masked) and TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or TYPE_CLASS_TEXT (0x91), swaps the
        // show and hide icons, and updates the shared flag.
        editText.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && event.x >= editText.width - editText.compoundPaddingRight) {
                editText.requestFocus()
                if (isPasswordVisible) {
                    editText.inputType =
                        InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                    setRightIconWithTint(
                        R.drawable.otto_icon_symbols_show_s,
                        ContextCompat.getColor(editText.context, R.color.iconDefault)
                    )
                    isPasswordVisible = false
                } else {
                    editText.inputType =
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
                    setRightIconWithTint(
                        R.drawable.otto_icon_symbols_hide_s,
                        ContextCompat.getColor(editText.context, R.color.iconDefault)
                    )
                    isPasswordVisible = true
                }
                return@setOnTouchListener true
            }
            false
        }
    }

    private fun setSandboxTextListener(editText: TextInputEditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
                // "success" is checked before "error", so text containing both gives SUCCESS. Text
                // containing neither resets only from ERROR or SUCCESS, and an empty field keeps
                // whatever state it had.
                if (editable.isNotEmpty()) {
                    if (editable.contains("success")) {
                        setSuccessState()
                    } else if (editable.contains("error")) {
                        // Runs on every keystroke while the text contains "error", reapplying the
                        // error styling each time.
                        setErrorState(R.string.text_field_error_text)
                    } else if (state === State.ERROR || state === State.SUCCESS) {
                        resetState()
                    }
                }
            }
        })
    }

    /**
     * Restores only this view's own entry, not the children's. Every instance inflates children
     * with the same ids, so per-child state saved by id could otherwise be restored into another
     * instance; the text comes back through this class's Bundle instead.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    /**
     * Routes a restored state to the matching setter. DISABLED takes effect only if the disabled
     * flag is set and the field is not already DISABLED.
     */
    private fun setState(state: State, errorText: String? = null) {
        when (state) {
            State.SUCCESS -> setSuccessState()
            State.DEFAULT -> resetState()
            State.ERROR -> setErrorState(errorText)
            State.DISABLED -> setDisabledState()
            else -> {
            }
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            // The text is restored before the state, so the watchers first react to the restored
            // text and the saved state is then applied over their result.
            setTextValue(state.getString(PARAM_TEXT_VALUE))
            val restoredState = state.getString(PARAM_STATE)
            if (restoredState != null) {
                // valueOf throws IllegalArgumentException for a name that is not a State constant;
                // the saved value always comes from this.state.name.
                setState(State.valueOf(restoredState), state.getString(PARAM_ERROR_TEXT_VALUE))
            }
            super.onRestoreInstanceState(state.getParcelable(PARAM_SUPER_STATE))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /**
     * Wraps the parent's state under PARAM_SUPER_STATE so onRestoreInstanceState can unwrap it and
     * hand it back to super.
     */
    override fun onSaveInstanceState(): Parcelable {
        val state = Bundle()
        state.putParcelable(PARAM_SUPER_STATE, super.onSaveInstanceState())
        state.putString(PARAM_TEXT_VALUE, text)
        state.putString(PARAM_ERROR_TEXT_VALUE, "${textInputLayoutView.error}")
        state.putString(PARAM_STATE, this.state.name)

        return state
    }

    /**
     * Returns the border, hint and helper to their normal appearance, turns error display off,
     * retints both icons with the default colour and sets DEFAULT. Without a configured right icon
     * the end icon is removed, because setRightIconWithTint would otherwise leave the tick or
     * cross in place.
     */
    fun resetState() {
        textInputLayout.apply {
            setBoxStrokeColor(ContextCompat.getColor(this@TextFieldComponent.context, R.color.borderFormFocus))
            setHintTextAppearance(R.style.OttoTextField_Hint)
            setHelperTextTextAppearance(R.style.OttoTextField_Helper)
            isErrorEnabled = false
        }
        if (rightIconResId == 0) {
            textInputLayout.endIconMode = TextInputLayout.END_ICON_NONE
        }
        setRightIconWithTint(rightIconResId, ContextCompat.getColor(context, R.color.iconDefault))
        setLeftIconWithTint(leftIconResId, ContextCompat.getColor(context, R.color.iconDefault))
        state = State.DEFAULT
    }

    /**
     * Runs only when disabled is true and the state is not yet DISABLED, so repeated calls change
     * nothing. It turns off focus, clicks and long clicks on the edit text, greys the box and
     * tints both icons with the disabled colour.
     */
    fun setDisabledState() {
        if (disabled && state !== State.DISABLED) {
            textInputEditText.apply {
                isFocusableInTouchMode = false
                isClickable = false
                isLongClickable = false
                isEnabled = false
            }
            textInputLayout.apply {
                setBoxBackgroundColor(
                    ContextCompat.getColor(
                        this@TextFieldComponent.context,
                        R.color.actionSecondaryBackgroundDisabledV2
                    )
                )
                setBoxStrokeColor(
                    ContextCompat.getColor(
                        this@TextFieldComponent.context,
                        R.color.textfield_border_selector
                    )
                )
            }
            setRightIconWithTint(
                rightIconResId,
                ContextCompat.getColor(context, R.color.iconDisabled)
            )
            setLeftIconWithTint(
                leftIconResId, ContextCompat.getColor(
                    context,
                    R.color.iconDisabled
                )
            )
            state = State.DISABLED
        }
    }

    fun setErrorState(errorTextResource: Int) {
        // Resolves the resource and delegates only when the resulting string is non-empty.
        if (context.getString(errorTextResource)?.isNotEmpty() == true) {
            setErrorState(context.getString(errorTextResource))
        }
    }

    fun setHelperText(helperText: CharSequence?) {
        // Null or blank input leaves any earlier helper text unchanged.
        if (helperText?.isNotBlank() == true) {
            textInputLayout.apply {
                isHelperTextEnabled = true
                this.helperText = helperText
            }

            // The padding is applied to the helper text view after helper text has been enabled.
            findViewById<AppCompatTextView>(R.id.textinput_helper_text).setPadding(
                0,
                resources.getDimension(R.dimen.grid_1x).toInt(), 0, 0
            )
        }
    }

    fun setHintText(hintText: CharSequence?) {
        if (hintText?.isNotBlank() == true) {
            textInputLayout.apply {
                hint = hintText
                setHintTextAppearance(R.style.OttoTextField_Hint)
            }
        }
    }

    /**
     * Ids of 0 or less do nothing, leaving any current start icon in place. The drawable is
     * wrapped and mutated so tinting it does not change other drawables loaded from the same
     * resource. The tint list gives the same colour for activated and non-activated states, so
     * activation does not recolour the icon. The !! throws if the vector cannot be created.
     */
    fun setLeftIconWithTint(iconResId: Int, tintColor: Int) {
        if (iconResId > 0) {
            val drawable =
                DrawableCompat.wrap(
                    VectorDrawableCompat.create(context.resources, iconResId, context.theme)!!
                ).mutate()
            var stateList = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )
            var colorList = intArrayOf(tintColor, tintColor)

            textInputLayout.apply {
                startIconDrawable = drawable
                setStartIconTintList(ColorStateList(stateList, colorList))
                startIconContentDescription = leftIconDescription
            }
            leftIcon = drawable
            DrawableCompat.setTint(drawable, tintColor)
        }
    }

    fun setRightIconWithTint(iconResId: Int, tintColor: Int) {
        if (iconResId > 0) {
            val drawable =
                DrawableCompat.wrap(
                    VectorDrawableCompat.create(context.resources, iconResId, context.theme)!!
                ).mutate()
            val stateList = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )
            val colorList = intArrayOf(tintColor, tintColor)

            textInputLayout.apply {
                // Custom mode is set before the drawable so the layout shows this drawable as its
                // end icon. Every end icon set here, including the cross, tick and eye icons, gets
                // the same rightIconDescription.
                endIconMode = TextInputLayout.END_ICON_CUSTOM
                endIconDrawable = drawable
                setEndIconTintList(ColorStateList(stateList, colorList))
                endIconContentDescription = rightIconDescription
            }
            rightIcon = drawable
            DrawableCompat.setTint(drawable, tintColor)
        }
    }

    /**
     * Shows the tick as the end icon and tints the border, hint, helper and start icon with the
     * success colours.
     */
    fun setSuccessState() {
        textInputLayout.apply {
            setBoxStrokeColor(ContextCompat.getColor(this@TextFieldComponent.context, R.color.borderSuccess))
            setHintTextAppearance(R.style.OttoTextField_Hint_Success)
            setHelperTextTextAppearance(R.style.OttoTextField_Helper_Success)
        }
        setRightIconWithTint(
            R.drawable.otto_icon_circles_circle_tick_s,
            ContextCompat.getColor(context, R.color.iconSuccessSmall)
        )
        setLeftIconWithTint(
            leftIconResId,
            ContextCompat.getColor(context, R.color.iconSuccessSmall)
        )
        state = State.SUCCESS
    }

    /**
     * Installs a new delegate on each call; a null or empty description makes the delegate
     * announce the typed text instead.
     */
    fun setTextFieldContentDescription(contentDescription: String?) {
        textInputLayout.setTextInputAccessibilityDelegate(
            CustomTextInputLayoutAccessibilityDelegate(
                textInputLayout,
                contentDescription
            )
        )
    }

    fun setTextValue(textValue: String?) {
        textInputEditText.setText(textValue)
    }

    fun setErrorState(errorTextValue: String?) {
        // Null or empty text does nothing, so the state and styling stay as they were. Both the
        // border and the error text use one colour for activated and non-activated states.
        if (errorTextValue?.isNotEmpty() == true) {
            val stateList = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )
            val colorList = intArrayOf(
                ContextCompat.getColor(context, R.color.borderError),
                ContextCompat.getColor(context, R.color.borderError)
            )
            val colorListError = intArrayOf(
                ContextCompat.getColor(context, R.color.textError),
                ContextCompat.getColor(context, R.color.textError)
            )
            textInputLayout.apply {
                setBoxStrokeErrorColor(ColorStateList(stateList, colorList))
                setErrorTextColor(ColorStateList(stateList, colorListError))
                error = errorTextValue
                errorIconDrawable =
                    VectorDrawableCompat.create(
                        this@TextFieldComponent.resources,
                        R.drawable.otto_icon_circles_warning_s,
                        this@TextFieldComponent.context.theme
                    )
            }
            setLeftIconWithTint(
                leftIconResId,
                ContextCompat.getColor(context, R.color.iconErrorSmall)
            )
            // The error view is looked up after error has been set, and the safe call skips the
            // padding if it is not found.
            val error = findViewById<AppCompatTextView>(R.id.textinput_error)
            error?.setPadding(
                0,
                resources.getDimension(R.dimen.grid_1x).toInt(), 0, 0
            )
            state = State.ERROR
        }
    }

    /**
     * Builds the node that accessibility services read for the layout, after the base delegate has
     * filled it in.
     */
    class CustomTextInputLayoutAccessibilityDelegate(
        val layout: TextInputLayout,
        val contentDescription: String?
    ) :
        TextInputLayout.AccessibilityDelegate(layout) {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // A non-empty contentDescription replaces the typed text. For example, with no
            // description, empty text and hint "Email", the node's text and hint are both "Email"
            // and isShowingHintText is true.
            var text: CharSequence? = layout.editText?.text
            if (contentDescription?.isNotEmpty() == true) {
                text = this.contentDescription
            }
            val hint = layout.hint
            val error = layout.error
            val showingText = text?.isNotEmpty() == true
            val hasHint = hint?.isNotEmpty() == true
            val hasError = error?.isNotEmpty() == true
            if (showingText) {
                info.text = text
            } else if (hasHint) {
                info.text = hint
            }
            if (hasHint) {
                info.hintText = hint
                info.isShowingHintText = !showingText && hasHint
            }
            // Any non-empty error also marks the node content as invalid.
            if (hasError) {
                info.error = error
                info.isContentInvalid = true
            }
        }
    }

    interface TextFieldClearClickedListener {
        fun onClearTextFieldClicked()
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; the two must use the
     * same values.
     */
    companion object {
        private const val PARAM_ERROR_TEXT_VALUE = "errorTextValue"
        private const val PARAM_STATE = "state"
        private const val PARAM_SUPER_STATE = "superState"
        private const val PARAM_TEXT_VALUE = "textValue"
    }
}
