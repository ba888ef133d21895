/*
 * Builds a Material text field from styled attributes and keeps its border, hint, helper text,
 * error text and start and end icons in step with a DEFAULT, SUCCESS, ERROR or DISABLED state. The
 * constructor reads the attributes, inflates the small or regular layout, then pushes every
 * attribute through the public setters. Afterwards text watchers, focus changes and the state
 * setters all route through setRightIconWithTint, which picks either the normal end icon or the
 * error icon. That icon shows the password toggle, a clear cross or the configured icon. Text and
 * state are saved in a Bundle by this view itself, not by its children.
 */
package com.zalsavel.ui.components.textfield

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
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
import com.zalsavel.ui.extentions.enableCopyPaste
import com.torlatro.sdk.R

/**
 * This component is the regular TextField and the small TextField combined.
 * The different use cases can be defined via attributes.
 */
class OttoTextField: ConstraintLayout {

    /**
     * Only read by setDisabledState; setting it through setTfcDisabled changes nothing on screen
     * until setDisabledState runs.
     */
    var disabled: Boolean = false

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; the two must stay
     * identical for a round trip.
     */
    companion object {
        private const val PARAM_TEXT_VALUE = "textValue"
        private const val PARAM_ERROR_TEXT_VALUE = "errorTextValue"
        private const val PARAM_STATE = "state"
        private const val PARAM_SUPER_STATE = "superState"
    }

    /**
     * Filled in the constructor before inflation, since inflateViews reads isSmall from it;
     * rightIconResId is later overwritten by the public setRightIconWithTint.
     */
    private lateinit var componentAttributes: OttoTextFieldAttributes
    /**
     * Starts false, so a password field begins masked; flipped only by togglePasswordVisibility.
     */
    private var isPasswordVisible = false
    /**
     * Drives every icon and colour decision; the error, success, reset and disabled setters change
     * it, and it starts from the attribute value in initUI.
     */
    private var state: OttoTextFieldState = OttoTextFieldState.DEFAULT

    /**
     * Kept here rather than read from the layout because the end icon's description is rewritten
     * whenever the icon swaps between the configured icon, the clear cross and the password
     * toggle.
     */
    private var rightIconDescription: String? = null
    private var clearIconDescription: String? = null
    private var showPasswordIconDescription: String? = null
    private var hidePasswordIconDescription: String? = null

    /**
     * Delegates with the component style as the third argument, so attributes missing from XML
     * fall back to that style.
     */
    constructor(context: Context) : this(context, null, R.style.OttoTextField)

    constructor(context: Context, attributeSet: AttributeSet?) : this(
        context,
        attributeSet,
        R.style.OttoTextField
    )

    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        // Order matters: attributes must exist before inflateViews picks a layout, and the views
        // must be inflated before initUI looks them up by id.
        initAttributes(attributeSet)
        inflateViews(context)
        initUI()
    }

    /**
     * Restores only this view's own state and skips the children, so the text and the field state
     * come back solely through onRestoreInstanceState below.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    /**
     * Saves only this view's own state; the child edit text does not save its own text, which is
     * why onSaveInstanceState writes the text into the Bundle.
     */
    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    /**
     * Reads the description from the Material error icon view found by its library id.
     */
    private fun getErrorIconContentDescription(textInputLayout: TextInputLayout): CharSequence {
        return textInputLayout
            .findViewById<View>(R.id.text_input_error_icon)
            .contentDescription
    }

    val editTextView: TextInputEditText
        get() = textInputEditText

    val text: String
        get() = textEditable.toString()

    val textEditable: Editable?
        get() = textInputEditText.text

    /**
     * Looked up with findViewById on every access, so it is only usable after inflateViews has run
     * in the constructor.
     */
    val textInputEditText: TextInputEditText
        get() = findViewById(R.id.text_field_edit_text)

    val textInputLayout: TextInputLayout
        get() = findViewById(R.id.text_field_layout)

    val textInputLayoutView: TextInputLayout
        get() = textInputLayout

    /**
     * Both branches are covered, so exactly one layout is always inflated into this
     * ConstraintLayout; both are expected to contain the same view ids.
     */
    private fun inflateViews(context: Context) {
        when {
            componentAttributes.isSmall -> {
                View.inflate(context, R.layout.component_text_field_small, this)
            }
            !componentAttributes.isSmall -> {
                View.inflate(context, R.layout.component_text_field, this)
            }
        }
    }

    /**
     * Reads the OttoTextField styleable from the XML attributes and wraps the TypedArray in
     * OttoTextFieldAttributes for all later reads.
     */
    private fun initAttributes(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.OttoTextField
        )
        componentAttributes = OttoTextFieldAttributes(typedArray)
    }

    private fun initUI() {
        // do not load the (custom) font in the IDE Preview
        if (!isInEditMode) {
            textInputLayout.typeface = ResourcesCompat.getFont(context, R.font.zen_regular)
        }

        // init with the state from the attributes
        state = componentAttributes.textFieldState

        // Descriptions are stored first because the icon setters further down copy them onto the
        // end and error icons.
        setLeftIconContentDescription(componentAttributes.leftIconDescription)
        setRightIconContentDescription(componentAttributes.rightIconDescription)
        setClearIconContentDescription(componentAttributes.clearIconDescription)
        setShowPasswordIconContentDescription(componentAttributes.showPasswordIconDescription)
        setHidePasswordIconContentDescription(componentAttributes.hidePasswordIconDescription)
        setTextFieldContentDescription(componentAttributes.tfcContentDescription)
        setDisableCopyPaste(componentAttributes.sensitiveData)
        setSandboxMode(componentAttributes.sandboxMode)
        // This call sets the EditText input type; the later checks against 129 read
        // componentAttributes.inputType instead.
        setInputType(componentAttributes.inputType)
        setHintText(componentAttributes.hintText)
        // Adds the clear-button watcher before setTextValue below, so the initial text already
        // runs through it and can show the cross.
        setEnableClearButton(componentAttributes.enableClearButton)
        // Only stores the flag; setDisabledState at the end applies it, after all the icon tints
        // above, so the disabled colours win.
        setTfcDisabled(componentAttributes.disabled)
        setRequestFocus(componentAttributes.requestFocus)
        // Calls the public overload, which writes the same icon back into rightIconResId and is
        // harmless here.
        setLeftIconWithTint(
            componentAttributes.leftIconResId,
            ContextCompat.getColor(context, R.color.iconDefault)
        )
        setRightIconWithTint(
            componentAttributes.rightIconResId,
            ContextCompat.getColor(context, R.color.iconDefault)
        )
        setHelperText(componentAttributes.helperText)
        // Runs after the sandbox and clear-button watchers are added, so an initial text
        // containing "success" or "error" already switches the state in sandbox mode.
        setTextValue(componentAttributes.textValue)
        setPlaceHolderText(componentAttributes.placeHolderText)

        setDisabledState()
    }

    /**
     * Redraws the configured right icon with the current state's colour: grey for DEFAULT and
     * DISABLED, green for SUCCESS, red for ERROR. In ERROR state the call lands in
     * setRightIconForErrorState through setRightIconWithTint.
     */
    private fun resetRightIcon() {
        // Set first so a tap on the error icon focuses the field, unless the error path below
        // installs a clear or toggle listener instead.
        textInputLayout.setErrorIconOnClickListener {
            requestFocus()
        }

        @ColorRes var colorRes = R.color.iconDefault
        when (state) {
            OttoTextFieldState.SUCCESS -> {
                colorRes = R.color.iconSuccessSmall
            }
            OttoTextFieldState.ERROR -> {
                colorRes = R.color.iconErrorSmall
            }
            else -> {}
        }

        val tintColor = ContextCompat.getColor(context, colorRes)
        setRightIconWithTint(componentAttributes.rightIconResId, tintColor)
    }

    /**
     * In ERROR state the end slot is the Material error icon, so clearing or restoring the icon
     * goes through setErrorIconDrawable and its own tint and click listener.
     */
    private fun setClearIconInErrorState() {
        // Both the activated and not-activated entries get the same colour, so the tint does not
        // change with the activated state.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )

        // Show the clear icon in gray (iconDefault) while focused with text
        if (textInputLayout.hasFocus() && text.isNotEmpty()) {
            val colors = intArrayOf(
                ContextCompat.getColor(context, R.color.iconDefault),
                ContextCompat.getColor(context, R.color.iconDefault)
            )

            val iconTintColor = ContextCompat.getColor(context, R.color.iconDefault)

            // Passing the cross, which is greater than 0, makes setRightIconForErrorState use it
            // instead of the error symbol.
            setRightIconForErrorState(R.drawable.otto_icon_circles_circle_cross_s, iconTintColor)

            textInputLayout.endIconContentDescription = clearIconDescription
            textInputLayout.setErrorIconTintList(ColorStateList(states, colors))
            textInputLayout.setErrorIconOnClickListener {
                setTextValue("")
            }
        } else {
            val colors = intArrayOf(
                ContextCompat.getColor(context, R.color.iconErrorSmall),
                ContextCompat.getColor(context, R.color.iconErrorSmall)
            )

            // Falls back to the configured icon in red; if rightIconResId is 0 or less,
            // setRightIconForErrorState shows the error symbol instead.
            val iconTintColor = ContextCompat.getColor(context, R.color.iconErrorSmall)

            textInputLayout.endIconContentDescription = rightIconDescription

            setRightIconForErrorState(componentAttributes.rightIconResId, iconTintColor)

            textInputLayout.setErrorIconTintList(ColorStateList(states, colors))
        }
    }

    /**
     * Installs a watcher and a focus listener that swap the end icon between the clear cross and
     * the configured icon. The listener works even when the field has lost focus, as long as text
     * is present.
     */
    private fun setClearTextFieldButton(editText: TextInputEditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // not implemented
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // not implemented
            }

            // Non-empty text in DEFAULT or SUCCESS shows a grey cross; empty text restores
            // rightIconResId with the state's colour. ERROR always defers to
            // setClearIconInErrorState. DISABLED changes nothing.
            override fun afterTextChanged(editable: Editable?) {
                if (editable != null && editable.isNotEmpty()) {
                    when (state) {
                        OttoTextFieldState.DEFAULT, OttoTextFieldState.SUCCESS -> {
                            val iconTintColor = ContextCompat.getColor(editText.context, R.color.iconDefault)
                            setRightIcon(R.drawable.otto_icon_circles_circle_cross_s, iconTintColor)
                        }
                        OttoTextFieldState.ERROR -> setClearIconInErrorState()
                        else -> {}
                    }
                } else {
                    when (state) {
                        OttoTextFieldState.DEFAULT ->  {
                            val iconTintColor = ContextCompat.getColor(editText.context, R.color.iconDefault)
                            setRightIcon(componentAttributes.rightIconResId, iconTintColor)
                        }
                        OttoTextFieldState.SUCCESS -> {
                            val iconTintColor = ContextCompat.getColor(editText.context, R.color.iconSuccessSmall)
                            setRightIcon(componentAttributes.rightIconResId, iconTintColor)
                        }
                        OttoTextFieldState.ERROR -> setClearIconInErrorState()
                        else -> {}
                    }
                }
            }
        })
        // Only one focus listener can exist per view, so setRightIconForErrorState replaces this
        // one in password mode.
        editText.setOnFocusChangeListener { _, hasFocus ->
            setRightIconOnFocusChanged(hasFocus, editText.text)
        }
    }

    private fun setErrorIconContentDescription(textInputLayout: TextInputLayout, value: CharSequence?) {
        textInputLayout.findViewById<View>(R.id.text_input_error_icon).contentDescription = value
    }

    /**
     * Masked mode sets inputType 129 and the hide icon; visible mode sets a visible-password text
     * type and the show icon. In ERROR state the icon is drawn in the error-icon slot in red.
     */
    private fun setPasswordVisibilityIcon() {
        if (!isPasswordVisible) {
            textInputEditText.inputType = 129

            when (state) {
                OttoTextFieldState.ERROR -> {
                    val iconTintColor = ContextCompat.getColor(context, R.color.iconErrorSmall)
                    setRightIconForErrorState(R.drawable.otto_icon_symbols_hide_s, iconTintColor)
                }
                else -> {
                    val iconTintColor = ContextCompat.getColor(context, R.color.iconDefault)
                    setRightIcon(R.drawable.otto_icon_symbols_hide_s, iconTintColor)
                }
            }

            textInputLayout.endIconContentDescription = hidePasswordIconDescription
        } else {
            textInputEditText.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD

            when (state) {
                OttoTextFieldState.ERROR -> {
                    val iconTintColor = ContextCompat.getColor(context, R.color.iconErrorSmall)
                    setRightIconForErrorState(R.drawable.otto_icon_symbols_show_s, iconTintColor)
                }
                else -> {
                    val iconTintColor = ContextCompat.getColor(context, R.color.iconDefault)
                    setRightIcon(R.drawable.otto_icon_symbols_show_s, iconTintColor)
                }
            }

            textInputLayout.endIconContentDescription = showPasswordIconDescription
        }

        // Set cursor to last position
        val text = textInputEditText.text
        // Moves the cursor to the end after the type switch; for "abcd" the selection becomes 4.
        text?.apply { textInputEditText.setSelection(text.length) }
    }

    /**
     * Decides the normal end icon. In password mode (attribute inputType 129) the given icon is
     * used unchanged. Otherwise DEFAULT hides the slot when icon is 0 or less. SUCCESS falls back
     * to a green tick. DISABLED keeps the icon but tints it grey. Any other state, including
     * ERROR, ends in END_ICON_NONE.
     */
    private fun setRightIcon(icon: Int, iconTintColor: Int) {
        val isPasswordIconEnabled = componentAttributes.inputType == 129
        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )

        var finalIcon: Int? = null
        // Defaults to the configured right-icon description; the clear branch below can replace
        // it.
        var finalIconDescription: String? = rightIconDescription
        var colors: IntArray = intArrayOf(iconTintColor, iconTintColor)

        if (isPasswordIconEnabled) {
            finalIcon = icon
        } else {
            when (state) {
                OttoTextFieldState.DEFAULT -> finalIcon = if (icon > 0) icon else null
                OttoTextFieldState.SUCCESS -> {
                    if (icon > 0) {
                        finalIcon = icon
                    } else {
                        finalIcon = R.drawable.otto_icon_circles_circle_tick_s
                        colors = intArrayOf(
                            ContextCompat.getColor(context, R.color.iconSuccessSmall),
                            ContextCompat.getColor(context, R.color.iconSuccessSmall)
                        )
                    }
                }
                OttoTextFieldState.DISABLED -> {
                    finalIcon = if (icon > 0) icon else null
                    colors = intArrayOf(
                        ContextCompat.getColor(context, R.color.iconDisabled),
                        ContextCompat.getColor(context, R.color.iconDisabled)
                    )
                }
                else -> {}
            }
        }

        // Setting END_ICON_CUSTOM before the drawable is what makes the Material layout show a
        // custom end icon.
        if (finalIcon != null) {
            textInputLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
            textInputLayout.setEndIconDrawable(finalIcon)
            textInputLayout.setEndIconTintList(ColorStateList(states, colors))
            textInputLayout.endIconContentDescription = finalIconDescription
        } else {
            textInputLayout.endIconMode = TextInputLayout.END_ICON_NONE
        }

        // Required for onClick events on endIcons
        if (isPasswordIconEnabled) {
            textInputLayout.setEndIconOnClickListener {
                togglePasswordVisibility()
            }
        } else if (componentAttributes.enableClearButton) {
            // The clear action is wired only while the field is focused and holds text; in other
            // cases the listener set earlier stays attached.
            if (textInputEditText.isFocused && text.isNotEmpty()) {
                textInputLayout.endIconContentDescription = clearIconDescription

                textInputLayout.setEndIconOnClickListener {
                    setTextValue("")
                }
            }
        }
    }

    /**
     * Same role as setRightIcon but for ERROR state, where the Material error icon replaces the
     * end icon. An icon of 0 or less falls back to the error symbol. A focused password field
     * falls back to the hide or show eye instead.
     */
    private fun setRightIconForErrorState(icon: Int, iconTintColor: Int) {
        val isPasswordIconEnabled = componentAttributes.inputType == 129
        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )

        var errorIcon: Int = R.drawable.otto_icon_symbols_error_s
        var iconDescription = rightIconDescription

        // Eye choice follows isPasswordVisible: masked gives the hide icon with the show
        // description, visible gives the show icon with the hide description.
        if (isPasswordIconEnabled && textInputEditText.isFocused) {
            if (!isPasswordVisible) {
                errorIcon = R.drawable.otto_icon_symbols_hide_s
                iconDescription = showPasswordIconDescription
            } else {
                errorIcon = R.drawable.otto_icon_symbols_show_s
                iconDescription = hidePasswordIconDescription
            }
        }

        val finalIcon = if (icon > 0) icon else errorIcon
        val colors = intArrayOf(iconTintColor, iconTintColor)

        textInputLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
        textInputLayout.setErrorIconDrawable(finalIcon)
        textInputLayout.setErrorIconTintList(ColorStateList(states, colors))
        // If no description is available, the built-in error icon description string is used so
        // the icon is never announced without a label.
        setErrorIconContentDescription(
            textInputLayout, iconDescription ?: resources.getString(R.string.error_icon_content_description)
        )
        // Required for onClick events on endIcons
        if (componentAttributes.enableClearButton && textInputEditText.isFocused && text.isNotEmpty()) {
            setErrorIconContentDescription(textInputLayout, clearIconDescription)
            textInputLayout.setErrorIconOnClickListener {
                setTextValue("")
            }
        } else if (isPasswordIconEnabled) {
            if (textInputEditText.isFocused) {
                textInputLayout.setErrorIconOnClickListener {
                   // Focus is requested first so that the redraw inside togglePasswordVisibility
                   // sees a focused field and keeps the eye icon instead of the error symbol.
                   requestFocus()
                   togglePasswordVisibility()
                }
            }

            // Replaces the focus listener from setClearTextFieldButton; on any focus change in
            // ERROR state the error icon is rebuilt, switching between the eye and the error
            // symbol.
            textInputEditText.setOnFocusChangeListener { _, _ ->
                if (state == OttoTextFieldState.ERROR) {
                    val tintColor = ContextCompat.getColor(context, R.color.iconErrorSmall)
                    setRightIconForErrorState(componentAttributes.rightIconResId, tintColor)
                }
            }
        } else {
            // Removing the listener leaves the error icon without a click action when there is
            // neither a clear nor a password case.
            textInputLayout.setErrorIconOnClickListener(null)
        }
    }

    /**
     * Gaining focus shows the cross only when the clear button is enabled and text exists; empty
     * text restores the configured icon. Gaining focus without the clear button changes nothing.
     * Losing focus always restores the configured icon.
     */
    private fun setRightIconOnFocusChanged(hasFocus: Boolean, text: Editable?) {
        if (hasFocus) {
            if (componentAttributes.enableClearButton) {
                if (text.isNullOrEmpty()) {
                    resetRightIcon()
                } else {
                    setRightIconWithClearIcon()
                }
            }
        } else {
            resetRightIcon()
        }
    }

    /**
     * Passes false so the temporary cross never replaces rightIconResId; resetRightIcon can then
     * restore the configured icon.
     */
    private fun setRightIconWithClearIcon() {
        setRightIconWithTint(R.drawable.otto_icon_circles_circle_cross_s,
            ContextCompat.getColor(context, R.color.iconDefault),
            false)
    }

    /**
     * This functions sets / overrides the TextField right icon with the selected one.
     * Note: Previous icons will be replaced.
     *
     * @param rightIcon Resource ID of the icon to set
     * @param iconTintColor Color of the icon
     * @param shouldOverrideDefaultIcon Should the default icon (component attribute) be overridden?
     */
    private fun setRightIconWithTint(
        @DrawableRes rightIcon: Int,
        iconTintColor: Int,
        shouldOverrideDefaultIcon: Boolean
    ) {
        // In password mode the arguments are ignored and the toggle icon is redrawn from
        // isPasswordVisible.
        val isPasswordIconEnabled = componentAttributes.inputType == 129

        // Check for password icon
        if (isPasswordIconEnabled) {
            setPasswordVisibilityIcon()
        } else {
            // Override default rightIcon if set to true
            if (shouldOverrideDefaultIcon)
                // With true, later redraws such as resetState and setSuccessState reuse this icon:
                // a call with icon X and a red tint stores X, and resetState then draws X in grey.
                componentAttributes.rightIconResId = rightIcon

            when (state) {
                OttoTextFieldState.DEFAULT, OttoTextFieldState.SUCCESS, OttoTextFieldState.DISABLED -> {
                    setRightIcon(rightIcon, iconTintColor)
                }
                OttoTextFieldState.ERROR -> {
                    setRightIconForErrorState(rightIcon, iconTintColor)
                }
                else -> {}
            }
        }
    }

    /**
     * This functions sets / overrides the TextField right icon with the selected one.
     * Note: Previous icons will be replaced.
     *
     * @param rightIcon Resource ID of the icon to set
     * @param iconTintColor Color of the icon
     */
    fun setRightIconWithTint(
        @DrawableRes rightIcon: Int,
        iconTintColor: Int
    ) {
        // Public calls always store the icon as the new default right icon.
        setRightIconWithTint(rightIcon, iconTintColor, true)
    }

    /**
     * Change the state to DEFAULT and remove the status colors.
     */
    fun resetState() {
        // Does not clear the disabled look; it restores the focus border, plain hint and helper
        // styles, removes the error, and redraws both icons in grey.
        state = OttoTextFieldState.DEFAULT
        textInputLayout.boxStrokeColor = ContextCompat.getColor(context, R.color.borderFormFocus)
        textInputLayout.setHintTextAppearance(R.style.OttoTextField_Hint)
        textInputLayout.setHelperTextTextAppearance(R.style.OttoTextField_Helper)

        // Turning error display off also removes the error text and the error icon, so the end
        // icon slot shows again.
        textInputLayout.isErrorEnabled = false
        textInputLayout.endIconContentDescription = rightIconDescription

        val rightIconColor = ContextCompat.getColor(context, R.color.iconDefault)
        val leftIconColor = ContextCompat.getColor(context, R.color.iconDefault)

        setRightIconWithTint(componentAttributes.rightIconResId, rightIconColor)
        setLeftIconWithTint(componentAttributes.leftIconResId, leftIconColor)
    }

    /**
     * Switches to the success, error or default state depending on the entered text.
     */
    private fun setSandboxTextListener(editText: TextInputEditText) {
        // Used only in sandbox mode to preview the states by typing. For example, "success"
        // switches to SUCCESS, "an error" to ERROR, and "hello" while in ERROR back to DEFAULT.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // not implemented
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // not implemented
            }

            override fun afterTextChanged(editable: Editable?) {
                val textNotEmpty = editable?.isNotEmpty()!!
                if (textNotEmpty) {
                    // "success" is checked first, so text containing both words, such as "error
                    // success", ends in SUCCESS. Empty text leaves the state as it is.
                    if (editable.contains("success"))
                        setSuccessState()
                    else if (editable.contains("error"))
                        setErrorState(R.string.text_field_error_text)
                    else if (state == OttoTextFieldState.ERROR || state == OttoTextFieldState.SUCCESS)
                        resetState()
                }
            }
        })
    }

    fun setClearIconContentDescription(clearIconDescription: String?) {
        this.clearIconDescription = clearIconDescription
    }

    /**
     * Same as resetState; kept so setTextFieldState can map every state to a setter.
     */
    fun setDefaultState() {
        resetState()
    }

    /**
     * Set whether copy and paste actions are disabled on the TextField.
     *
     * @param sensitiveData    Flag indicating if copy and paste actions are disabled
     */
    fun setDisableCopyPaste(sensitiveData: Boolean) {
        // The extension functions are applied to the inner EditText, where the copy and paste
        // actions live.
        if (sensitiveData) textInputEditText.disableCopyPaste() else textInputEditText.enableCopyPaste()
    }

    /**
     * Acts only when the disabled flag is set and the state is not already DISABLED, so repeated
     * calls are no-ops. It turns off touch focus, clicks, long clicks and the enabled flag, then
     * greys both icons.
     */
    fun setDisabledState() {
        if (disabled && state != OttoTextFieldState.DISABLED) {
            state = OttoTextFieldState.DISABLED

            with(textInputEditText) {
                isFocusableInTouchMode = false
                isClickable = false
                isLongClickable = false
                isEnabled = false
            }

            with(textInputLayout) {
                isEnabled = false
                // The disabled background is set explicitly on the box, and the stroke colour
                // comes from the border selector resource.
                boxBackgroundColor = ContextCompat.getColor(
                    this@OttoTextField.context,
                    R.color.backgroundInputDisabled
                )
                boxStrokeColor = ContextCompat.getColor(
                    this@OttoTextField.context,
                    R.color.textfield_border_selector
                )

            }

            val rightIconColor = ContextCompat.getColor(context, R.color.iconDisabled)
            val leftIconColor = ContextCompat.getColor(context, R.color.iconDisabled)

            setRightIconWithTint(componentAttributes.rightIconResId, rightIconColor)
            setLeftIconWithTint(componentAttributes.leftIconResId, leftIconColor)
        }
    }

    fun setEnableClearButton(enableClearButton: Boolean) {
        if (enableClearButton)
            setClearTextFieldButton(textInputEditText)
    }

    /**
     * Resolves the resource and, if the string is empty, leaves the state untouched rather than
     * entering ERROR without text.
     */
    fun setErrorState(@StringRes errorTextResource: Int) {
        val errorText = context.getString(errorTextResource)
        if (errorText.isNotEmpty())
            setErrorState(context.getString(errorTextResource))
    }

    fun setErrorState(errorTextValue: String?) {
        // Null or empty text returns early, so the state and visuals stay as they were.
        if (errorTextValue.isNullOrEmpty()) return
        state = OttoTextFieldState.ERROR

        val states = arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(-android.R.attr.state_activated)
        )

        val colors = intArrayOf(
            ContextCompat.getColor(context, R.color.borderError),
            ContextCompat.getColor(context, R.color.borderError)
        )

        val colorsText = intArrayOf(
            ContextCompat.getColor(context, R.color.textError),
            ContextCompat.getColor(context, R.color.textError)
        )

        val colorsIcon = intArrayOf(
            ContextCompat.getColor(context, R.color.iconErrorSmall),
            ContextCompat.getColor(context, R.color.iconErrorSmall)
        )

        val iconTintColor = ContextCompat.getColor(context, R.color.iconErrorSmall)

        // Error border and text colours use the same value for both activated states, so they stay
        // red whether or not the field is activated.
        textInputLayout.boxStrokeErrorColor = ColorStateList(states, colors)
        textInputLayout.setErrorTextColor(ColorStateList(states, colorsText))
        textInputLayout.error = errorTextValue

        // The end icon moves into the error-icon slot; the tint list right after it sets the error
        // icon to red, overriding any grey tint the clear branch applied.
        setRightIconForErrorState(componentAttributes.rightIconResId, iconTintColor)
        textInputLayout.setErrorIconTintList(ColorStateList(states, colorsIcon))

        setLeftIconWithTint(componentAttributes.leftIconResId, iconTintColor)

        // The error text view is looked up only after the error is set, which is when the layout
        // has created it; it then gets one grid step of top padding.
        val errorView = findViewById<AppCompatTextView>(R.id.textinput_error)
        errorView?.setPadding(0, resources.getDimension(R.dimen.grid_1x).toInt(), 0, 0)
    }
    
    fun setHelperText(helperText: CharSequence?) {
        // Blank or null text leaves any existing helper text in place instead of clearing it.
        if (!helperText.isNullOrBlank()) {
            textInputLayout.isHelperTextEnabled = true
            textInputLayout.helperText = helperText

            val helperView = findViewById<AppCompatTextView>(R.id.textinput_helper_text)
            helperView.setPadding(0, resources.getDimension(R.dimen.grid_1x).toInt(), 0, 0)
        }
    }

    fun setHidePasswordIconContentDescription(hidePasswordIconDescription: String?) {
        this.hidePasswordIconDescription = hidePasswordIconDescription
    }

    /**
     * The hint style is reapplied with the hint because resetState and setSuccessState switch
     * between the plain and success hint appearances.
     */
    fun setHintText(hintText: String?) {
        textInputLayout.hint = hintText
        textInputLayout.setHintTextAppearance(R.style.OttoTextField_Hint)
    }

    /**
     * Set the input type
     *
     * @param inputType    input type to be used.
     */
    fun setInputType(inputType: Int) {
        textInputEditText.inputType = inputType
    }

    fun setLeftIconContentDescription(leftIconDescription: String?) {
        textInputLayout.startIconContentDescription = leftIconDescription
    }

    /**
     * An id of 0 or less leaves the current start icon unchanged. The drawable is wrapped and
     * mutated so the tint applies only to this copy. A resource that VectorDrawableCompat cannot
     * load makes the non-null assertion throw.
     */
    fun setLeftIconWithTint(@DrawableRes leftIcon: Int, iconTintColor: Int) {
        if (leftIcon > 0) {
            val leftDrawable = DrawableCompat.wrap(
                VectorDrawableCompat.create(context.resources, leftIcon, context.theme)!!
            ).mutate()

            val states = arrayOf(
                intArrayOf(android.R.attr.state_activated),
                intArrayOf(-android.R.attr.state_activated)
            )

            val colors = intArrayOf(iconTintColor, iconTintColor)

            textInputLayout.startIconDrawable = leftDrawable
            textInputLayout.setStartIconTintList(
                ColorStateList(
                    states,
                    colors
                )
            )
        }
    }

    fun setPlaceHolderText(placeHolderText: String?) {
        textInputLayout.placeholderText = placeHolderText
    }

    fun setRequestFocus(requestFocus: Boolean) {
        // False does nothing; it never clears existing focus.
        if (requestFocus)
            textInputEditText.requestFocus()
    }

    /**
     * Stored for later icon swaps and also applied at once to the current end icon.
     */
    fun setRightIconContentDescription(rightIconDescription: String?) {
        this.rightIconDescription = rightIconDescription
        textInputLayout.endIconContentDescription = rightIconDescription
    }

    /**
     * False does nothing, and true adds a new watcher on each call, so the listener is meant to be
     * enabled once during initUI.
     */
    fun setSandboxMode(sandboxMode: Boolean) {
        if (sandboxMode) setSandboxTextListener(textInputEditText)
    }

    fun setShowPasswordIconContentDescription(showPasswordIconDescription: String?) {
        this.showPasswordIconDescription = showPasswordIconDescription
    }

    /**
     * Besides the green border and the hint and helper styles, it turns error display off so any
     * earlier error text disappears. Then both icons are redrawn in green.
     */
    fun setSuccessState() {
        state = OttoTextFieldState.SUCCESS
        textInputLayout.isErrorEnabled = false
        textInputLayout.boxStrokeColor = ContextCompat.getColor(context, R.color.borderSuccess)
        textInputLayout.setHintTextAppearance(R.style.OttoTextField_Hint_Success)
        textInputLayout.setHelperTextTextAppearance(R.style.OttoTextField_Helper_Success)

        val rightIconColor = ContextCompat.getColor(context, R.color.iconSuccessSmall)
        val leftIconColor = ContextCompat.getColor(context, R.color.iconSuccessSmall)

        setRightIconWithTint(componentAttributes.rightIconResId, rightIconColor)
        setLeftIconWithTint(componentAttributes.leftIconResId, leftIconColor)
    }

    /**
     * This function sets the content description of the text field,
     * read by screen readers such as TalkBack.
     * @param contentDescription Text to be read by a screen reader
     */
    fun setTextFieldContentDescription(contentDescription: String?) {
        // The delegate decides what accessibility services read for the inner field, including the
        // custom description, the hint and the error.
        textInputLayout.setTextInputAccessibilityDelegate(
            CustomTextInputLayoutAccessibilityDelegate(
                textInputLayout,
                contentDescription
            )
        )
    }

    /**
     * setText fires the attached watchers, so the clear icon and sandbox state react to text set
     * in code too. The cursor then goes to the end, e.g. "abc" leaves the selection at 3.
     */
    fun setTextValue(textValue: String?) {
        textInputEditText.setText(textValue)

        val editable = textInputEditText.text
        editable?.apply { textInputEditText.setSelection(this.length) }
    }

    fun setTfcDisabled(tfcDisabled: Boolean) {
        // Only stores the flag; call setDisabledState afterwards for the change to show.
        this.disabled = tfcDisabled
    }

    /**
     * Flips the flag and redraws the toggle, which also switches the input type between masked and
     * visible.
     */
    private fun togglePasswordVisibility() {
        isPasswordVisible = !isPasswordVisible
        setPasswordVisibilityIcon()
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Text is restored before the state, because the state setters read the text when choosing
        // the clear or error icon. The nested super state is handed back to ConstraintLayout last.
        if (state is Bundle) {
            setTextValue(state.getString(PARAM_TEXT_VALUE))

            val newState = state.getString(PARAM_STATE)
            newState?.let {
                // The name was written from state.name in onSaveInstanceState, so valueOf finds a
                // matching constant; DISABLED applies only if the disabled flag is already set.
                val textFieldState = OttoTextFieldState.valueOf(newState)
                setTextFieldState(textFieldState, state.getString(PARAM_ERROR_TEXT_VALUE))
            }

            super.onRestoreInstanceState(state.getParcelable(PARAM_SUPER_STATE))
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        // The parent's state is nested under its own key so onRestoreInstanceState can unwrap it
        // before calling super.
        bundle.putParcelable(PARAM_SUPER_STATE, super.onSaveInstanceState())
        bundle.putString(PARAM_TEXT_VALUE, text)
        bundle.putString(PARAM_ERROR_TEXT_VALUE, textInputLayoutView.error.toString())
        bundle.putString(PARAM_STATE, state.name)

        return bundle
    }


    /**
     * Maps a restored state onto the public setter that rebuilds its visuals; errorText matters
     * only for ERROR.
     */
    private fun setTextFieldState(textFieldState: OttoTextFieldState, errorText: String? = null) {
        when(textFieldState) {
            OttoTextFieldState.DEFAULT -> setDefaultState()
            OttoTextFieldState.SUCCESS -> setSuccessState()
            OttoTextFieldState.ERROR -> setErrorState(errorText)
            OttoTextFieldState.DISABLED -> setDisabledState()
            else -> {}
        }
    }

    /**
     * Semantics helper for adding accessibility hints and help texts.
     */
    class CustomTextInputLayoutAccessibilityDelegate(
        @JvmField val layout: TextInputLayout,
        @JvmField val contentDescription: String?
    ) : TextInputLayout.AccessibilityDelegate(layout) {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)

            // Starts from the typed text; a non-empty custom description overrides it.
            var value: CharSequence? =
                layout.editText?.text // EditText TextFiled Content Description
            if (!contentDescription.isNullOrEmpty()) value =
                contentDescription // Set custom Content Description

            val hint: CharSequence = layout.hint ?: ""
            val error: CharSequence = layout.error ?: ""

            val showValue: Boolean = !TextUtils.isEmpty(value)
            val showHint: Boolean = !TextUtils.isEmpty(hint)
            val showError: Boolean = !TextUtils.isEmpty(error)

            // With no value the hint becomes the spoken text; for example, an empty field with
            // hint "Name" reports "Name" as text with isShowingHintText true.
            if (showValue) {
                info.text = value
            } else if (showHint) {
                info.text = hint
            }

            if (showHint) {
                info.hintText = hint
                info.isShowingHintText = !showValue && showHint
            }

            // A non-empty error is reported and the node is marked invalid, so screen readers
            // announce it as an error.
            if (showError) {
                info.error = error
                info.isContentInvalid = true
            }
        }
    }
}
