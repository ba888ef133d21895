/*
 * Shows a bottom sheet where three tipping preset percentages are edited with an on-screen keypad
 * instead of the soft keyboard. The view model belongs to the host activity. Its observed state
 * fills the three fields and their error styling. Each keypad press on the focused field goes back
 * to the view model as an UpdateValue intent carrying that field's index, 0 to 2. The sheet opens
 * collapsed to the height of the presets section, expands when any preset gains focus, and
 * dismisses itself when the state becomes TippingPercent.
 */
package com.zalsavel.payments.android.ui.settings

import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.zalsavel.android.tipping.ui.keypad.KeypadView
import com.zalsavel.payments.android.models.settings.TerminalTippingSettingsViewModel
import com.zalsavel.payments.android.models.settings.TerminalTippingSettingsViewModel.GratuityError
import com.zalsavel.payments.android.models.settings.TerminalTippingSettingsViewModel.ViewIntent
import com.zalsavel.payments.android.ui.R
import com.zalsavel.ui.components.textfield.OttoTextField

class TerminalTippingSettingsModalFragment : BottomSheetDialogFragment() {

    companion object {
        fun newInstance(): TerminalTippingSettingsModalFragment {
            return TerminalTippingSettingsModalFragment()
        }
    }

    /**
     * Scoped to the activity, so this fragment and anything else that asks the activity for this
     * view model see the same state.
     */
    private val viewModel by viewModels<TerminalTippingSettingsViewModel>({ requireActivity() })
    private var bottomSheet: View? = null
    private lateinit var confirmButton: Button
    private lateinit var keypad: KeypadView
    /**
     * Assigned only inside the dialog's show listener, so the focus listeners check isInitialized
     * before changing the state.
     */
    private lateinit var behavior: BottomSheetBehavior<View>
    private lateinit var close: View
    private var scrollView: ScrollView? = null

    // The edit text sits three levels below its OttoTextField
    private fun getFocusedOttoTextField(focusedEditText: View?): OttoTextField? {
        return when (focusedEditText) {
            is TextInputEditText -> {
                // Any other nesting returns null, and the keypad listener then ignores the press.
                val parent = focusedEditText.parent.parent.parent
                if (parent is OttoTextField) {
                    parent
                } else {
                    null
                }
            }
            else -> null
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), R.style.TouchSettingsBottomSheetDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.modal_fragment_tipping_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Measuring up front gives the peek section a measuredHeight, which the show listener
        // reads as the collapsed peek height.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // The design_bottom_sheet container is looked up here because the dialog has created its
        // window by the time it is shown.
        dialog?.setOnShowListener {
            val d = it as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
            // Back presses and outside taps no longer dismiss the sheet. It closes only through a
            // state change the observer reacts to.
            d.setCancelable(false)
            behavior = BottomSheetBehavior.from(bottomSheet).apply {
                val layoutParams = bottomSheet.layoutParams

                val windowHeight = Resources.getSystem().displayMetrics.heightPixels

                // Full screen height lets the expanded state fill the display, while peekHeight
                // keeps the collapsed state to the presets section.
                layoutParams.height = windowHeight
                bottomSheet.layoutParams = layoutParams
                peekHeight = view.findViewById<View>(R.id.settings_presets_peek).measuredHeight
                state = BottomSheetBehavior.STATE_COLLAPSED
                // With dragging off, only the focus listeners move the sheet from collapsed to
                // expanded.
                isDraggable = false
            }
        }

        this.bottomSheet = view.findViewById(R.id.bottom_sheet)
        confirmButton = view.findViewById(R.id.confirm_button)
        val preset1 = view.findViewById<OttoTextField>(R.id.tipping_preset_1_input).apply {
            // Hiding the system keyboard on focus leaves the KeypadView as the only input for
            // these fields.
            this.getTextInputEditText().showSoftInputOnFocus = false
        }
        val preset2 = view.findViewById<OttoTextField>(R.id.tipping_preset_2_input).apply {
            this.getTextInputEditText().showSoftInputOnFocus = false
        }

        val preset3 = view.findViewById<OttoTextField>(R.id.tipping_preset_3_input).apply {
            this.getTextInputEditText().showSoftInputOnFocus = false
        }

        keypad = view.findViewById<KeypadView>(R.id.settings_presets_keypad).apply {
            this.setAction(KeypadView.Action.BACK)
            this.setKeypadMode(KeypadView.Mode.DOUBLE_ZERO)
        }

        close = view.findViewById(R.id.settings_modal_close)
        scrollView = view.findViewById(R.id.scroll_view)

        val uis = listOf(preset1, preset2, preset3)

        viewModel.state.observe(viewLifecycleOwner) { viewState ->
            when (viewState) {
                is TerminalTippingSettingsViewModel.State.TippingPercent -> dismiss()
                is TerminalTippingSettingsViewModel.State.Loading,
                is TerminalTippingSettingsViewModel.State.NoConfiguration -> {
                }
                is TerminalTippingSettingsViewModel.State.TippingExtra -> {}
                is TerminalTippingSettingsViewModel.State.TippingTotal -> {}
                is TerminalTippingSettingsViewModel.State.EditTippingPercent -> {
                    // zip stops at the shorter list. With two percentages, preset1 and preset2 are
                    // updated and preset3 keeps its old text and state.
                    val data = viewState.percentages.take(3)
                    uis.zip(data).forEach { (ui, percentage) ->
                        ui.getTextInputEditText().setText(percentage.percentage?.toString() ?: "")

                        if (ui.hasFocus()) {
                            // setText moves the caret, so a focused field gets it put back at the
                            // end. For example, 15 gives selection 2 and a null percentage gives
                            // 0.
                            ui.getTextInputEditText().setSelection(percentage.percentage?.toString()?.length ?: 0)
                        }

                        when (percentage.error) {
                            GratuityError.GratuityTooHigh -> ui.setErrorState(getString(R.string.touch_settings_tipping_gratuity_too_high, viewState.maxTippingPercentage))
                            // An empty message switches the field to its error styling without
                            // showing any text.
                            GratuityError.GratuityEmpty -> ui.setErrorState("")
                            null -> ui.setDefaultState()
                        }
                    }
                }
                is TerminalTippingSettingsViewModel.State.NotAvailable -> {
                }
            }
        }

        // Focusing any of the three presets expands the sheet, so the fields and keypad are fully
        // visible while editing.
        preset1.getTextInputEditText().setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && ::behavior.isInitialized) {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        preset2.getTextInputEditText().setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && ::behavior.isInitialized) {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        preset3.getTextInputEditText().setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && ::behavior.isInitialized) {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        keypad.setKeyPadPressListener { keyPad ->
            val focusedEditText = view.findFocus() as? TextInputEditText ?: return@setKeyPadPressListener
            val focusedOttoTextField = getFocusedOttoTextField(focusedEditText) ?: return@setKeyPadPressListener

            // The index is the field's position in the percentages list the observer renders, so
            // preset1 to preset3 map to 0, 1 and 2. Any other id throws.
            val index = when (focusedOttoTextField.id) {
                preset1.id -> 0
                preset2.id -> 1
                preset3.id -> 2
                else -> {
                    throw Exception("Unknown id ${focusedOttoTextField.id}")
                }
            }
            viewModel.intent(ViewIntent.UpdateValue(keyPad.type, keyPad.value, index))
        }

        confirmButton.setOnClickListener {
            // Saving does not dismiss the sheet here. It closes only if the observed state then
            // becomes TippingPercent.
            viewModel.intent(ViewIntent.SaveChanges)
        }

        close.setOnClickListener {
            // The cancel intent only informs the view model. Because the dialog is not cancelable,
            // this button is its sole close control.
            viewModel.intent(ViewIntent.Cancel)
        }
    }

}
