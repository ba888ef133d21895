/*
 * Runs a custom tip entry screen with two modes, a percentage tab and an amount tab. Keypad
 * presses, plus and minus buttons, tab changes, the pay button and toolbar navigation are all sent
 * as ViewIntents to a ViewModel shared with the host activity. The fragment renders whatever state
 * that ViewModel emits through four handlers. Each handler rewrites the original amount, the tip
 * display, the pay button label and, for invalid states, the error text, and speaks when speech
 * mode is on. Views are bound in onViewCreated before the state is observed, because every handler
 * depends on those lateinit fields.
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
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayout.OnTabSelectedListener
import com.google.android.material.tabs.TabLayout.Tab
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.zalsavel.ui.components.totalamount.OttoTotalAmountCurrencyPosition
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State.EnteringCustomAmountOption
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State.EnteringCustomPercentOption
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State.NotValidCustomAmountOption
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State.NotValidCustomPercentOption
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.ViewIntent
import com.torlatro.sdk.feature.tipping.ui.keypad.KeypadView
import com.torlatro.sdk.feature.tipping.ui.utils.SeeingImpairedHelperView
import com.torlatro.sdk.feature.tipping.ui.utils.applyTheme
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.isSpeechMode
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import com.torlatro.sdk.feature.tipping.ui.utils.toFormattedString
import java.util.Locale

/**
 * Holds no tip values of its own; all amounts, limits and the selected mode come from the
 * ViewModel's state objects.
 */
internal class TippingCustomOptionFragment : Fragment() {
    /**
     * Scoped to the activity through activityViewModels, so this fragment and anything else in
     * that activity using the same delegate share one TippingViewModel instance and its state.
     */
    private val viewModel: TippingViewModel by activityViewModels()

    private lateinit var toolbar: Toolbar
    private lateinit var tabLayout: TabLayout
    private lateinit var originalAmountText: TextView
    private lateinit var totalAmountComponent: OttoTotalAmountComponent
    private lateinit var payButton: Button
    private lateinit var errorText: TextView
    private lateinit var presentationArea: View
    private lateinit var helperView: SeeingImpairedHelperView
    /**
     * Kept per fragment instance and read only by the percent entry handler. The first speech-mode
     * percent state speaks the instructions, and every later one speaks the current tip instead.
     */
    private var introductionPlayed = false

    /**
     * Tab position 0 is the percentage mode and position 1 the amount mode. The state handlers
     * rely on the same mapping when they call selectTab.
     */
    private val tabSelectedListener = object : OnTabSelectedListener {
        override fun onTabSelected(tab: Tab?) {
            // A null tab or a position other than 0 or 1 falls to the else branch and returns
            // early, so no intent is sent.
            val viewIntent = when (tab?.position) {
                0 -> {
                    // The selected tab gets a description saying it is selected, and
                    // onTabUnselected restores the plain description, so screen readers announce
                    // which mode is active.
                    tab.view.contentDescription = getString(R.string.speech_in_app_tipping_percentage_selected)
                    ViewIntent.SwitchToPercent
                }
                1 -> {
                    tab.view.contentDescription = getString(R.string.speech_in_app_tipping_amount_selected)
                    ViewIntent.SwitchToAmount
                }
                else -> {
                    return
                }
            }
            // When a state handler calls selectTab on the tab that is already selected, TabLayout
            // dispatches onTabReselected instead of this method. Redrawing the current mode
            // therefore sends no switch intent.
            viewModel.intent(viewIntent)
        }

        override fun onTabUnselected(tab: Tab?) {
            when (tab?.position) {
                0 -> tab.view.contentDescription =
                    getString(R.string.speech_in_app_tipping_percentage_content_description)
                1 -> tab.view.contentDescription =
                    getString(R.string.speech_in_app_tipping_amount_content_description)
            }
        }

        override fun onTabReselected(tab: Tab?) = Unit
    }

    /**
     * Renders amount mode. The original amount and the pay button total always use the plain
     * formatter. The tip display uses a second formatter that calls dropCoins only when
     * state.useCents is false, so only the tip's formatting depends on that flag.
     */
    private fun onEnteringCustomAmountOption(state: EnteringCustomAmountOption) {
        val formatterWithCounts = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .build()

        val currencyFormatter = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .let { builder -> if (!state.useCents) builder.dropCoins() else builder }
            .build()

        helperView.setVisibilityVisibleOrGone(state.accessibilityModeType.isSpeechMode)

        originalAmountText.text = formatterWithCounts.formatAsOttoAmount(state.amount).toFormattedString()
        totalAmountComponent.setOttoAmount(currencyFormatter.formatAsOttoAmount(state.gratuity))
        errorText.visibility = View.GONE
        // Forces tab 1 so the tab row matches amount mode even when the state arrives without a
        // tab tap, for example on the first render.
        tabLayout.selectTab(tabLayout.getTabAt(1))
        val payButtonText = formatterWithCounts.format(state.total).toString()
        payButton.text = getString(R.string.in_app_tipping_total_format, payButtonText)
        payButton.contentDescription = getString(R.string.in_app_tipping_total_format, payButtonText)

        // In speech mode the helper speaks the tip and the total together. The tip uses the same
        // dropCoins-aware formatter as the display, so the spoken and shown tip agree.
        if (state.accessibilityModeType.isSpeechMode) {
            helperView.speak(
                state.amount,
                getString(
                    R.string.speech_in_app_tipping_current_tip,
                    currencyFormatter.formatAsOttoAmount(state.gratuity).toFormattedString(),
                    payButtonText
                )
            )
        }
    }

    /**
     * Renders percent mode. A single plain formatter is used because only money values go through
     * it; the tip itself is a percentage.
     */
    private fun onEnteringCustomOption(state: EnteringCustomPercentOption) {
        val currencyFormatter = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .build()

        helperView.setVisibilityVisibleOrGone(state.accessibilityModeType.isSpeechMode)

        originalAmountText.text = currencyFormatter.formatAsOttoAmount(state.amount).toFormattedString()
        originalAmountText.contentDescription = currencyFormatter.formatAsOttoAmount(state.amount).toFormattedString()
        // The tip is shown as the raw gratuity number with a "%" symbol placed after it. For
        // example, a gratuity of 15 displays as 15 followed by %.
        totalAmountComponent.setTotalAmountValue(state.gratuity.toString())
        totalAmountComponent.setAmountCurrencySymbol("%")
        totalAmountComponent.amountCurrencyPosition = OttoTotalAmountCurrencyPosition.END
        errorText.visibility = View.GONE
        tabLayout.selectTab(tabLayout.getTabAt(0))
        val payButtonText = currencyFormatter.format(state.total).toString()
        payButton.text = getString(R.string.in_app_tipping_total_format, payButtonText)
        payButton.contentDescription = getString(R.string.in_app_tipping_total_format, payButtonText)

        if (state.accessibilityModeType.isSpeechMode) {
            if (!introductionPlayed) {
                helperView.speak(state.amount, getString(R.string.speech_in_app_tipping_custom_tip_instructions))
                introductionPlayed = true
            } else {
                helperView.speak(
                    state.amount,
                    getString(
                        R.string.speech_in_app_tipping_current_tip,
                        getString(R.string.speech_in_app_percent, state.gratuity.toString()),
                        payButtonText
                    )
                )
            }
        }
    }

    /**
     * Redraws amount mode when the entered tip fails validation. The tip display still uses the
     * formatter that honours useCents, and the over-limit message formats maxAmount with that same
     * formatter.
     */
    private fun onNotValidCustomAmountOption(state: NotValidCustomAmountOption) {
        val formatterWithCounts = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .build()

        val formatterWithoutCounts = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .let { builder -> if (!state.useCents) builder.dropCoins() else builder }
            .build()

        originalAmountText.text = formatterWithCounts.formatAsOttoAmount(state.amount).toFormattedString()
        totalAmountComponent.setOttoAmount(formatterWithoutCounts.formatAsOttoAmount(state.gratuity))

        // Only TooLow and TooHigh produce a message. Any other result yields null, so the let
        // block is skipped and the error text and tab selection keep whatever the previous state
        // set.
        when (state.validationResult) {
            GratuityAmountValidator.Result.TooLow -> getString(R.string.gratuity_under_limit_title)
            GratuityAmountValidator.Result.TooHigh ->
                getString(R.string.in_app_tipping_amount_over_limit, formatterWithoutCounts.format(state.maxAmount))
            else -> null
        }?.let { message ->
            errorText.text = message
            errorText.visibility = View.VISIBLE
            // Reselects the amount tab so the error is always shown under the matching mode.
            tabLayout.selectTab(tabLayout.getTabAt(1))
            if (state.accessibilityModeType.isSpeechMode) {
                helperView.speak(state.amount, message)
            }
        }
        // The total on the pay button is refreshed on every invalid state, whether or not a
        // message was produced.
        val payButtonText = formatterWithCounts.format(state.total).toString()
        payButton.text = getString(R.string.in_app_tipping_total_format, payButtonText)
        payButton.contentDescription = getString(R.string.in_app_tipping_total_format, payButtonText)
    }

    /**
     * Percent-mode counterpart of the invalid amount handler. It formats only money values and
     * shows the tip as a bare number followed by "%".
     */
    private fun onNotValidCustomPercentOption(state: NotValidCustomPercentOption) {
        val formatterWithCounts = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .build()

        originalAmountText.text = formatterWithCounts.formatAsOttoAmount(state.amount).toFormattedString()
        originalAmountText.contentDescription = formatterWithCounts.formatAsOttoAmount(state.amount).toFormattedString()
        totalAmountComponent.setTotalAmountValue(state.gratuity.toString())
        totalAmountComponent.setAmountCurrencySymbol("%")
        totalAmountComponent.amountCurrencyPosition = OttoTotalAmountCurrencyPosition.END

        val payButtonText = formatterWithCounts.format(state.total).toString()
        payButton.text = getString(R.string.in_app_tipping_total_format, payButtonText)
        payButton.contentDescription = getString(R.string.in_app_tipping_total_format, payButtonText)

        // The over-limit message appends "%" directly to maxPercentage. For example, a
        // maxPercentage of 25 is shown as 25%. Results other than TooLow and TooHigh give null and
        // leave the error text as it was.
        val message = when (state.validationResult) {
            GratuityAmountValidator.Result.TooLow -> getString(R.string.gratuity_under_limit_title)
            GratuityAmountValidator.Result.TooHigh ->
                getString(R.string.in_app_tipping_percentage_over_limit, "${state.maxPercentage}%")
            else -> null
        }
        message?.let {
            errorText.text = message
            errorText.visibility = View.VISIBLE
            tabLayout.selectTab(tabLayout.getTabAt(0))
            if (state.accessibilityModeType.isSpeechMode) {
                helperView.speak(state.amount, message)
            }
        }
    }

    /**
     * The layout is inflated without attaching to the container; the fragment manager adds it. All
     * view lookups happen afterwards, in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_tipping_custom_option, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tabLayout = view.findViewById(R.id.tabLayout)
        originalAmountText = view.findViewById(R.id.original_amount)
        totalAmountComponent = view.findViewById(R.id.total_amount)
        errorText = view.findViewById(R.id.error_text)
        toolbar = view.findViewById(R.id.toolbar)
        presentationArea = view.findViewById(R.id.presentation_area)

        // Inside this block the context theme is the implicit receiver, so isHighContrast,
        // obtainColor and obtainResourceId all resolve against the current theme.
        with(requireContext().theme) {
            val isHighContrastMode = isHighContrast
            // The presentation area is hidden in high contrast mode and shown otherwise.
            presentationArea.setVisibilityVisibleOrGone(!isHighContrastMode)

            helperView = view.findViewById(R.id.helper_view)

            val minusButton = view.findViewById<View>(R.id.button_minus)
            val plusButton = view.findViewById<View>(R.id.button_plus)
            payButton = view.findViewById(R.id.button_pay)
            val keypadView = view.findViewById<KeypadView>(R.id.keypad_view)
            view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                viewModel.intent(ViewIntent.Cancel)
            }

            // The keypad only forwards each pad press as a KeypadEvent. Parsing and limit checks
            // happen in the ViewModel, which answers with a new state.
            keypadView.setKeypadMode(KeypadView.Mode.DOUBLE_ZERO)
            keypadView.setAction(KeypadView.Action.BACK)
            keypadView.setKeyPadPressListener { pad -> viewModel.intent(ViewIntent.KeypadEvent(pad)) }
            payButton.setOnClickListener { viewModel.intent(ViewIntent.PayButtonClicked) }
            tabLayout.addOnTabSelectedListener(tabSelectedListener)
            minusButton.setOnClickListener { viewModel.intent(ViewIntent.MinusButtonClicked) }
            plusButton.setOnClickListener { viewModel.intent(ViewIntent.PlusButtonClicked) }

            val color = obtainColor(android.R.attr.textColorPrimary, 0)
            // The navigation icon is tinted to the theme's primary text color so it stays visible
            // under each theme.
            toolbar.navigationIcon?.setTint(color)

            val textAppearanceResId = obtainResourceId(R.attr.tipping_total_amount_style)
            val textAppearanceCurrencyResId = obtainResourceId(R.attr.tipping_edit_total_amount_currency_style)
            // The theme is applied only when both text appearance attributes resolve. If either
            // one is missing, the component keeps its default styling.
            if (null != textAppearanceResId && null != textAppearanceCurrencyResId) {
                totalAmountComponent.applyTheme(isHighContrastMode, textAppearanceResId, textAppearanceCurrencyResId)
            }
            // Observation starts only after every lateinit view is assigned. A state delivered
            // earlier would reach the handlers before the views exist. Binding to
            // viewLifecycleOwner stops updates once the view is destroyed. State types other than
            // the four handled here are ignored.
            viewModel.state.observe(viewLifecycleOwner) { state ->
                when (state) {
                    is EnteringCustomPercentOption -> onEnteringCustomOption(state)
                    is NotValidCustomPercentOption -> onNotValidCustomPercentOption(state)
                    is EnteringCustomAmountOption -> onEnteringCustomAmountOption(state)
                    is NotValidCustomAmountOption -> onNotValidCustomAmountOption(state)
                    else -> Unit
                }
            }
        }
    }

    companion object {
        /**
         * Takes no arguments. All data reaches the fragment through the activity-scoped ViewModel
         * rather than through arguments.
         */
        fun newInstance() = TippingCustomOptionFragment()
    }
}
