/*
 * Shows a bottom sheet for editing three predefined tip options with an on-sheet keypad instead of
 * the soft keyboard, while the edits and their validation live in a view model shared with the
 * host activity. When the dialog is shown, the sheet is made screen-tall, non-cancelable and
 * non-draggable, and starts collapsed to its peek section. It expands as soon as any option field
 * takes focus. Keypad presses become update intents carrying the focused field's index. The
 * observed state then sets each field's text, cursor, error and accessibility text, and decides
 * whether confirm is enabled.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.zalsavel.ui.components.textfield.OttoTextField
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.spToPx
import com.torlatro.sdk.feature.tipping.ui.keypad.KeypadView

class TerminalTippingSettingsModalFragment : BottomSheetDialogFragment() {
    /**
     * Assigned only inside the show listener, so the focus listener checks isInitialized before
     * using it in case a field gains focus before the dialog is shown.
     */
    lateinit var behavior: BottomSheetBehavior<View>

    private val viewModel: TerminalTippingPredefinedOptionsViewModel by activityViewModels()

    private lateinit var optionField1: OttoTextField
    private lateinit var optionField2: OttoTextField
    private lateinit var optionField3: OttoTextField
    /**
     * Built on first access, which must come after the three lateinit fields are assigned below,
     * or it throws. List order defines the index used for both modifiedOptions and editErrors.
     */
    private val optionFields by lazy { listOf(optionField1, optionField2, optionField3) }

    private lateinit var keypad: KeypadView

    private var bottomSheet: View? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog =
        BottomSheetDialog(requireContext(), R.style.TouchSettingsBottomSheetDialog)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.modal_fragment_tipping_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Zero for both specs means MeasureSpec.UNSPECIFIED, so the views get measured sizes
        // before the dialog lays them out.
        view.measure(0, 0)
        bottomSheet = view.findViewById(R.id.tipping_pre_defined_options_root)
        // Runs once the dialog is showing, when the library's design_bottom_sheet container can be
        // found.
        dialog?.setOnShowListener {
            val dialog =
                it as BottomSheetDialog
            val bottomSheetView =
                dialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            // Back press and outside touches no longer dismiss the sheet, so only the close and
            // confirm buttons below end editing.
            dialog.setCancelable(false)
            behavior = BottomSheetBehavior.from(bottomSheetView)
            bottomSheetView.updateLayoutParams {
                // Uses the whole display height from system resources, so the expanded sheet can
                // cover the full screen.
                height = Resources.getSystem().displayMetrics.heightPixels
            }
            // Size the collapsed sheet to the peek section once the sheet has been laid out
            bottomSheetView.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    // Removed before doing anything so this runs once, and later layout passes
                    // such as expanding do not force the sheet back to collapsed.
                    v.removeOnLayoutChangeListener(this)
                    behavior.apply {
                        peekHeight = view.findViewById<View>(R.id.tipping_pre_defined_options_sheet_peek).measuredHeight
                        state = BottomSheetBehavior.STATE_COLLAPSED
                        // With dragging off, the state changes only in code, through the expand on
                        // field focus.
                        isDraggable = false
                    }
                }
            })
        }

        view.findViewById<ImageView>(R.id.tipping_pre_defined_options_sheet_close).setOnClickListener {
            viewModel.intent(TerminalTippingPredefinedOptionsViewModel.ViewIntent.CancelEdit)
            // Allowing state loss keeps the dismiss from throwing if the host has already saved
            // its state.
            dismissAllowingStateLoss()
        }

        val confirmButton = view.findViewById<Button>(R.id.tipping_pre_defined_options_sheet_confirm).apply {
            setOnClickListener {
                viewModel.intent(TerminalTippingPredefinedOptionsViewModel.ViewIntent.ConfirmEdit)
                dismissAllowingStateLoss()
            }
        }

        optionField1 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_1)
        optionField2 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_2)
        optionField3 = view.findViewById(R.id.tipping_pre_defined_options_sheet_option_3)
        optionFields.forEach {
            // The keypad below is the only input, so the soft keyboard is kept from opening when a
            // field is focused.
            it.textInputEditText.showSoftInputOnFocus = false
            it.textInputEditText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                setCursorDrawableColor(
                    it.editTextView,
                    ContextCompat.getColor(requireContext(), if (hasFocus) R.color.iconHighlight else R.color.iconDisabled)
                )
                // Expands so the keypad becomes visible while a value is being typed.
                if (hasFocus && ::behavior.isInitialized) behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        keypad = view.findViewById(R.id.tipping_pre_defined_options_sheet_keypad)
        keypad.setAction(KeypadView.Action.BACK)
        keypad.setKeypadMode(KeypadView.Mode.DOUBLE_ZERO)

        // States other than EditPredefinedOptions leave the views unchanged.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            if (state is TerminalTippingPredefinedOptionsViewModel.State.EditPredefinedOptions) {
                // zip stops at the shorter list, so at most three options are shown. The same
                // index also reads editErrors.
                state.modifiedOptions.zip(optionFields).forEachIndexed { index, (value, field) ->
                    val textValue = value?.toString() ?: ""
                    field.setTextValue(textValue)
                    val position = index + 1
                    field.setContentDescription(
                        getString(
                            R.string.touch_settings_tipping_modal_field_content_desc,
                            value,
                            position
                        )
                    )
                    if (field.hasFocus()) {
                        // Puts the cursor after the new text, so the next key press appends to it.
                        // For example, a value of 15 gives selection 2.
                        field.textInputEditText.setSelection(value?.toString()?.length ?: 0)
                    }
                    // editErrors needs an entry for every option index shown, or this lookup
                    // throws.
                    when (state.editErrors[index]) {
                        TerminalTippingPredefinedOptionsViewModel.EditError.NONE -> {
                            field.resetState()
                            field.setContentDescription(
                                getString(
                                    R.string.touch_settings_tipping_predefined_option_content_desc,
                                    position,
                                    value
                                )
                            )
                        }
                        TerminalTippingPredefinedOptionsViewModel.EditError.EMPTY -> {
                            val error = getString(R.string.touch_settings_tipping_modal_field_error)
                            field.setErrorState(error)
                            field.setContentDescription(error)
                        }
                        TerminalTippingPredefinedOptionsViewModel.EditError.GRATUITY_TOO_LOW -> {
                            val error = getString(
                                R.string.touch_settings_tipping_gratuity_too_low,
                                state.maxPercentage
                            )
                            field.setErrorState(error)
                            field.setContentDescription(error)
                        }
                        TerminalTippingPredefinedOptionsViewModel.EditError.GRATUITY_TOO_HIGH -> {
                            val error = getString(
                                R.string.touch_settings_tipping_gratuity_too_high,
                                state.maxPercentage
                            )
                            field.setErrorState(error)
                            field.setContentDescription(error)
                        }
                    }
                }

                // Confirm stays disabled while any field has an error, for example while one
                // option is empty.
                confirmButton.isEnabled = state.editErrors.all { it == TerminalTippingPredefinedOptionsViewModel.EditError.NONE }
            }
        }

        // Presses are dropped when nothing is focused or the focused view is not a text input.
        keypad.setKeyPadPressListener { pad ->
            view.findFocus()?.let {
                if (it is TextInputEditText) {
                    getFocusedOttoTextField(it)?.let { focusedField ->
                        val index = optionFields.map { it.id }.indexOf(focusedField.id)
                        viewModel.intent(
                            TerminalTippingPredefinedOptionsViewModel.ViewIntent.UpdateOptionValue(
                                pad.type,
                                index,
                                pad.value
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Climbs exactly three parents from the inner edit text to its OttoTextField. It returns null
     * if the view is not an edit text or the nesting is different.
     */
    private fun getFocusedOttoTextField(view: View?): OttoTextField? = (view as? TextInputEditText)?.parent?.parent?.parent as? OttoTextField

    private fun setCursorDrawableColor(
        textView: TextView,
        color: Int,
    ) {
        // The textCursorDrawable setter needs API 29. Older devices keep their default cursor,
        // with no focus color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textView.textCursorDrawable = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(color, color)
            ).apply {
                // Cursor width is 2sp converted to pixels, and its height matches the text size in
                // pixels.
                setSize(
                    2.spToPx(textView.context).toInt(),
                    textView.textSize.toInt()
                )
            }
        }
    }

    companion object {
        private const val TAG = "TerminalTippingSettingsModalFragment"

        /**
         * Gives callers the tag string used when showing or finding this fragment.
         */
        fun getTAG(): String {
            return TAG
        }

        /**
         * Takes no arguments, because all editing state comes from the activity-scoped view model.
         */
        fun newInstance(): TerminalTippingSettingsModalFragment {
            return TerminalTippingSettingsModalFragment()
        }
    }
}
