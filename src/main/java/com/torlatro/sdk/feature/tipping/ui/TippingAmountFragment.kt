/*
 * A tip-entry screen showing the original amount, the tip being typed on a numeric keypad and a
 * validation message. It re-renders whenever the activity-scoped TippingViewModel publishes a new
 * state. Navigation, keypad presses and the two bottom buttons are forwarded to the view model as
 * intents rather than handled here, so the fragment keeps no tip state of its own. Views are
 * looked up in onViewCreated before the state observer is registered. Only the EnteringTipAmount
 * and NotValidTipAmount states change the screen; any other state leaves it as it was.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.ui.keypad.KeypadView
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import java.util.Locale

internal class TippingAmountFragment : Fragment() {

    companion object {
        fun newInstance(): TippingAmountFragment {
            return TippingAmountFragment()
        }
    }

    /**
     * Scoped to the host activity, so this fragment reads the same state and sends intents to the
     * same instance as anything else using the activity's view model, and the state outlives
     * recreation of this fragment.
     */
    private val viewModel: TippingViewModel by activityViewModels()

    private lateinit var toolbar: Toolbar
    private lateinit var originalAmountText: TextView
    private lateinit var totalAmountComponent: OttoTotalAmountComponent
    private lateinit var keyPadView: KeypadView
    private lateinit var errorText: TextView
    private lateinit var payButton: Button
    private lateinit var skipButton: Button
    private lateinit var presentationArea: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tipping_amount, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        originalAmountText = view.findViewById(R.id.original_amount)
        totalAmountComponent = view.findViewById(R.id.total_amount)
        errorText = view.findViewById(R.id.error_text)
        keyPadView = view.findViewById(R.id.keypad_view)
        payButton = view.findViewById(R.id.button_pay)
        skipButton = view.findViewById(R.id.button_skip)
        presentationArea = view.findViewById(R.id.presentation_area)
        // This area is shown in normal themes and removed from the layout in high-contrast themes.
        presentationArea.setVisibilityVisibleOrGone(!requireContext().theme.isHighContrast)
        toolbar.setNavigationOnClickListener {
            viewModel.intent(TippingViewModel.ViewIntent.Cancel)
        }

        keyPadView.setKeypadMode(KeypadView.Mode.DOUBLE_ZERO)
        keyPadView.setAction(KeypadView.Action.BACK)
        // Raw key presses are passed straight through; the view model decides what each key does
        // to the entered amount.
        keyPadView.setKeyPadPressListener { keyPad -> viewModel.intent(TippingViewModel.ViewIntent.KeypadEvent(keyPad)) }

        payButton.setOnClickListener { viewModel.intent(TippingViewModel.ViewIntent.PayButtonClicked) }

        skipButton.setOnClickListener { viewModel.intent(TippingViewModel.ViewIntent.PayButtonClicked) }

        // In high-contrast themes the navigation icon is tinted with the theme's on-primary
        // contrast colour, falling back to 0 when the attribute is absent. The safe call means
        // nothing happens if the toolbar has no icon.
        if (requireContext().theme.isHighContrast) {
            requireContext().theme
                .obtainColor(R.attr.contrast_color_on_primary, 0)
                .let { toolbar.navigationIcon?.setTint(it) }
        }

        // Observing with viewLifecycleOwner stops updates when the view is destroyed and
        // redelivers the latest state to a newly created view.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is TippingViewModel.State.EnteringTipAmount -> onEnteringTipAmount(state)
                is TippingViewModel.State.NotValidTipAmount -> onNotValidTipAmount(state)
                else -> {
                }
            }
        }
    }

    private fun onEnteringTipAmount(state: TippingViewModel.State.EnteringTipAmount) {
        val formatter = CurrencyFormatter.Builder()
                .currency(state.currency)
                .locale(Locale.getDefault())
                .build()
        // This second formatter is used only for the large total. When useCents is false, the
        // builder's dropCoins option is applied, while the original amount above keeps the plain
        // currency format.
        val ottoFormatter = CurrencyFormatter.Builder()
                .currency(state.currency)
                .locale(Locale.getDefault())
                .let { if (!state.useCents) it.dropCoins() else it }
                .build()

        originalAmountText.text = formatter.format(state.amount)
        totalAmountComponent.setOttoAmount(ottoFormatter.formatAsOttoAmount(state.gratuity))

        // This when is an expression with no else branch, so it must cover every
        // GratuityRequestType subtype. Adding a subtype will not compile until it is given a
        // prompt string here.
        val textRes = when (state.type) {
            is GratuityRequestType.Total -> R.string.in_app_tipping_enter_total
            is GratuityRequestType.Extra -> R.string.in_app_tipping_enter_extra
            is GratuityRequestType.Percent -> R.string.in_app_tipping_enter_percentage
        }

        totalAmountComponent.setSecondaryTextTop(getString(textRes))

        // This clears a message left visible by an earlier NotValidTipAmount state.
        errorText.visibility = View.GONE

        // Only one of the two buttons is visible at a time. INVISIBLE rather than GONE keeps the
        // hidden button's space, so the layout does not shift when they swap.
        if (state.canSkip) {
            payButton.visibility = View.INVISIBLE
            skipButton.visibility = View.VISIBLE
        } else {
            payButton.visibility = View.VISIBLE
            skipButton.visibility = View.INVISIBLE
        }
    }

    /**
     * This renders the same two amounts as onEnteringTipAmount, then shows a limit message chosen
     * by the validation result.
     */
    private fun onNotValidTipAmount(state: TippingViewModel.State.NotValidTipAmount) {
        val formatter = CurrencyFormatter.Builder()
                .currency(state.currency)
                .locale(Locale.getDefault())
                .build()

        val ottoFormatter = CurrencyFormatter.Builder()
                .currency(state.currency)
                .locale(Locale.getDefault())
                .let { if (!state.useCents) it.dropCoins() else it }
                .build()

        originalAmountText.text = formatter.format(state.amount)
        totalAmountComponent.setOttoAmount(ottoFormatter.formatAsOttoAmount(state.gratuity))

        // Only TooHigh and TooLow set a new string. For any other result the error text keeps
        // whatever string it last held and is still made visible below.
        when (state.validationResult) {
            GratuityAmountValidator.Result.TooHigh -> {
                errorText.setText(R.string.gratuity_over_limit_title)
            }
            GratuityAmountValidator.Result.TooLow -> {
                errorText.setText(R.string.gratuity_under_limit_title)
            }
            else -> {
            }
        }

        errorText.visibility = View.VISIBLE

        // In this state the pay button is shown and skip is hidden, whatever the previous state
        // displayed.
        payButton.visibility = View.VISIBLE
        skipButton.visibility = View.INVISIBLE
    }
}
