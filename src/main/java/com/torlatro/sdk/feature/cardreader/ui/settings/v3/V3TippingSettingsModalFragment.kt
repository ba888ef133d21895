/*
 * Shows a non-cancelable bottom sheet for editing three predefined tipping options with an in-app
 * keypad, sharing one view model with the host activity. Keypad presses are routed to whichever
 * option field has focus and sent as UpdateOptionValue intents. The state observer then rewrites
 * every field's text, error state and content description, and enables confirm only when no field
 * has an error. The close button sends CancelEdit and confirm sends ConfirmEdit, and both dismiss
 * the sheet. The sheet behavior exists only after the dialog is shown, so code that runs earlier
 * must check it before use.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.zalsavel.ui.components.textfield.OttoTextField
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.EditError
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.State
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.tipping.ui.keypad.KeypadView

class V3TippingSettingsModalFragment : BottomSheetDialogFragment() {

    /**
     * Activity-scoped, so this fragment and other fragments of the same activity read and write
     * one edit state.
     */
    private val viewModel: V3TippingPredefinedOptionsViewModel by activityViewModels()

    private var bottomSheet: View? = null
    /**
     * Assigned only in the dialog's show listener; reading it before the dialog is shown throws,
     * which is why the focus listener checks isInitialized.
     */
    lateinit var behavior: BottomSheetBehavior<View>

    private lateinit var keypad: KeypadView

    private lateinit var optionField1: OttoTextField
    private lateinit var optionField2: OttoTextField
    private lateinit var optionField3: OttoTextField

    /**
     * Must not be read before the three fields are assigned in onViewCreated; list order gives the
     * option index 0 to 2 that is sent to the view model.
     */
    private val optionFields by lazy {
        listOf(optionField1, optionField2, optionField3)
    }

    /**
     * Returns the OttoTextField three parents above a focused TextInputEditText, or null when the
     * view is not an edit text or that ancestor is not an OttoTextField.
     */
    private fun getFocusedOttoTextField(focus: View?): OttoTextField? {
        return focus
            .takeIf {
                it is TextInputEditText
            }
            ?.parent?.parent?.parent.takeIf {
                it is OttoTextField
            } as? OttoTextField
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog =
        BottomSheetDialog(requireContext(), R.style.TouchSettingsBottomSheetDialog)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.modal_fragment_tipping_settings, container, false)

    /**
     * Set the cursor drawable color (API 29 and above only).
     */
    private fun TextView.setCursorDrawableColor(@ColorInt color: Int) {
        // The textCursorDrawable setter exists only from API 29, so older devices keep their
        // default cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cursorDrawable = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(color, color)
            ).apply {
                // The cursor is 2sp wide and as tall as the text size in pixels.
                setSize(2.spToPx(context).toInt(), textSize.toInt())
            }
            textCursorDrawable = cursorDrawable
        }
    }

    /**
     * Convert sp units to pixels.
     *
     * @param context used to get the [android.util.DisplayMetrics]; the system resources are used when null.
     *
     */
    private fun Number.spToPx(context: Context? = null): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        toFloat(),
        (context?.resources ?: Resources.getSystem()).displayMetrics
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Measures the root with unspecified size specs, so child views have a measured size
        // before the first layout pass.
        view.measure(0, 0)

        bottomSheet = view.findViewById(R.id.tipping_pre_defined_options_root)

        dialog?.setOnShowListener {

            // The listener receives the shown dialog, which onCreateDialog always creates as a
            // BottomSheetDialog.
            val bottomSheetDialog = it as BottomSheetDialog

            (bottomSheetDialog.findViewById<View>(
                R.id.design_bottom_sheet
            ) as FrameLayout).run {
                // Back press and outside touches cannot dismiss the sheet, so only the close and
                // confirm buttons end the edit.
                bottomSheetDialog.setCancelable(false)
                behavior = BottomSheetBehavior.from(this)
                layoutParams = layoutParams.apply {
                    // Full screen height lets the expanded state fill the screen.
                    height = Resources.getSystem().displayMetrics.heightPixels
                }
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // Runs once; later layouts would otherwise reset the sheet to
                            // collapsed and undo the expansion triggered by focus.
                            v.removeOnLayoutChangeListener(this)

                            val peekSheet: View = view.findViewById(
                                R.id.tipping_pre_defined_options_sheet_peek
                            )

                            behavior.apply {
                                // When collapsed, the sheet shows only the peek section, sized
                                // from its measured height.
                                peekHeight = peekSheet.measuredHeight
                                state = BottomSheetBehavior.STATE_COLLAPSED
                                // The user cannot drag the sheet; it moves only when a field gains
                                // focus.
                                isDraggable = false
                            }
                        }
                    }
                )
            }
        }

        view.findViewById<ImageView>(R.id.tipping_pre_defined_options_sheet_close).setOnClickListener {

            viewModel.intent(ViewIntent.CancelEdit)
            // Dismissing this way does not throw if the fragment state was already saved.
            dismissAllowingStateLoss()
        }

        // Kept so that the state observer can toggle its enabled state.
        val confirm = view.findViewById<Button>(R.id.tipping_pre_defined_options_sheet_confirm).also {

            it.setOnClickListener {

                viewModel.intent(ViewIntent.ConfirmEdit)
                dismissAllowingStateLoss()
            }
        }

        optionField1 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_1)
        optionField2 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_2)
        optionField3 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_3)

        optionFields.forEach { field ->

            field.textInputEditText.apply {

                // The system keyboard is suppressed, so input comes only from the keypad.
                setShowSoftInputOnFocus(false)
                setOnFocusChangeListener { _, hasFocus ->

                    field.editTextView.setCursorDrawableColor(
                        ContextCompat.getColor(
                            requireContext(),
                            if (hasFocus) R.color.iconHighlight else R.color.iconDisabled
                        )
                    )

                    // Focus can arrive before the show listener assigns behavior.
                    if (hasFocus && ::behavior.isInitialized) {
                        // expand bottom sheet when field is focused
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }
        }

        keypad = view.findViewById<KeypadView>(R.id.tipping_pre_defined_options_sheet_keypad).apply {

            setAction(KeypadView.Action.BACK)
            setKeypadMode(KeypadView.Mode.DOUBLE_ZERO)
        }

        // Tied to the view lifecycle; states other than EditPredefinedOptions are ignored.
        viewModel.state.observe(viewLifecycleOwner) {

            (it as? State.EditPredefinedOptions)?.apply {

                // zip stops at the shorter list, so extra options are ignored and missing ones
                // leave their fields unchanged.
                modifiedOptions.zip(optionFields).forEachIndexed { index, (option, field) ->

                    val humanIndex = index + 1

                    // A null option clears the field.
                    field.setTextValue(option?.toString().orEmpty())

                    // Each handled error branch below replaces this description; only the else
                    // branch keeps it.
                    field.contentDescription = getString(
                        R.string.touch_settings_tipping_modal_field_content_desc,
                        option,
                        humanIndex
                    )

                    if (field.hasFocus()) {
                        // Keeps the cursor at the end after the text is reset; for example, an
                        // option of 15 puts it at position 2.
                        field.textInputEditText.setSelection(option?.toString()?.length ?: 0)
                    }

                    // editErrors must have an entry for each zipped index, or this lookup throws.
                    when (editErrors[index]) {

                        EditError.NONE -> {

                            field.resetState()

                            field.contentDescription = getString(
                                R.string.touch_settings_tipping_predefined_option_content_desc,
                                humanIndex,
                                option
                            )
                        }
                        EditError.EMPTY -> {

                            val message = getString(R.string.touch_settings_tipping_modal_field_error)

                            field.setErrorState(message)
                            field.contentDescription = message
                        }
                        EditError.GRATUITY_TOO_LOW -> {

                            // The too-low message is formatted with a fixed minimum of 1.
                            val message = getString(R.string.v3_settings_tipping_edit_option_too_low_error, 1)

                            field.setErrorState(message)
                            field.contentDescription = message
                        }
                        EditError.GRATUITY_TOO_HIGH -> {

                            // The too-high message uses the state's maxPercentage.
                            val message = getString(R.string.v3_settings_tipping_edit_option_too_high_error, maxPercentage)

                            field.setErrorState(message)
                            field.contentDescription = message
                        }
                        else -> Unit
                    }
                }

                // Confirm is disabled while any option has an error; an empty error list leaves it
                // enabled.
                confirm.isEnabled = editErrors.all { error -> error == EditError.NONE }
            }
        }

        keypad.setKeyPadPressListener {

            // Presses are ignored when no view has focus or the focused view is not an option
            // field's edit text.
            view.findFocus()?.apply {

                if (this is TextInputEditText) {

                    getFocusedOttoTextField(this)?.apply {

                        // The position of this field's id among the three fields; it is -1 if the
                        // id is not one of them.
                        val index = optionFields.map { it.id }.indexOf(id)

                        // Passes the press type and the keypad value to the view model with the
                        // field index.
                        viewModel.intent(ViewIntent.UpdateOptionValue(it.type, index, it.value))
                    }
                }
            }
        }
    }

    companion object {

        private val TAG: String = "V3TippingSettingsModalFragment"

        /**
         * Creates the fragment without arguments, because all its data comes from the shared view
         * model.
         */
        fun newInstance(): V3TippingSettingsModalFragment =
            V3TippingSettingsModalFragment()

        /**
         * Exposes the private tag string, for example to name the fragment transaction.
         */
        fun getTAG(): String = TAG
    }
}
