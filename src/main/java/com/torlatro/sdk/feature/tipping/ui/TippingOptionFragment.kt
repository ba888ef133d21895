/*
 * Renders the tip-choice screen from the activity-scoped TippingViewModel state and turns user
 * actions into view-model intents. onViewCreated binds the views, adjusts the layout for a
 * high-contrast theme, wires the skip, back and accessibility clicks, and then observes the state.
 * A ChooseTipping state fills the total amount and calls initPresetPercentages, which binds the
 * option buttons with spoken descriptions from formatAmountText. A ShowAccessibilityModeOptions
 * state opens a bottom sheet with this fragment as its listener, and the sheet's callbacks send
 * their results back as intents.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.icu.text.PluralRules
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.tipping.ui.utils.CurrencyUtils
import com.torlatro.sdk.feature.tipping.ui.utils.SeeingImpairedHelperView
import com.torlatro.sdk.feature.tipping.ui.utils.applyTheme
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.isSpeechMode
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import com.torlatro.sdk.feature.tipping.ui.utils.obtainDimension
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.pow

class TippingOptionFragment : Fragment(), AccessibilityBottomSheet.AccessibilityBottomSheetListener {
    companion object {
        fun newInstance(): TippingOptionFragment = TippingOptionFragment()
    }

    /**
     * Shared with the host activity, so the state and intents are the same ones other screens of
     * that activity use.
     */
    private val viewModel by activityViewModels<TippingViewModel>()

    private lateinit var toolbar: Toolbar
    private lateinit var totalAmountComponent: OttoTotalAmountComponent
    private lateinit var percentagesGrid: ViewGroup
    private lateinit var accessibilityButton: ImageButton
    private lateinit var tippingPresentationArea: View
    private lateinit var tippingTitle: TextView
    private lateinit var helperView: SeeingImpairedHelperView

    /**
     * Format to string amount of money separated in currency units by your pleasure.
     * @return nullable formatted money.
     */
    private fun formatAmountText(
        tipAmount: Long,
        currency: Currency
    ): CharSequence? {
        // Splits minor units into major and minor parts. For example, with 2 fraction digits the
        // scale is 100, so 1250 gives currencyUnit 12 and centUnit 50. With 0 digits the scale is
        // 1 and centUnit is always 0.
        val scale = 10.0.pow(currency.defaultFractionDigits.toDouble()).toInt()
        val currencyUnit = tipAmount / scale
        val centUnit = tipAmount % scale
        val result = StringBuilder()
        val locale = Locale.getDefault()
        // select() maps a count to the locale's plural category keyword, which keys the
        // per-currency string maps below.
        val rules = PluralRules.forLocale(locale)
        // A currency with no entry in CURRENCY_FORMS falls through to the final null, which makes
        // the caller use its NumberFormat fallback.
        CurrencyUtils.CURRENCY_FORMS[currency]?.let { (currencyPlural, centPlural) ->
            if (currencyUnit > 0) {
                // This return leaves formatAmountText itself, because let is inline. If the
                // locale's plural category has no string, the whole description is null.
                val unitRes = currencyPlural[rules.select(currencyUnit.toDouble())] ?: return null
                result.append(getString(unitRes, currencyUnit.toString()))
            }

            // A zero part is skipped, so 1200 in a two-digit currency yields only the major-unit
            // phrase, with no leading space.
            if (centUnit > 0) {
                val centRes = centPlural[rules.select(centUnit.toDouble())] ?: return null
                result.append(" ")
                result.append(getString(centRes, centUnit.toString()))
            }
            return result.toString()
        }
        return null
    }

    private fun initPresetPercentages(
        currency: Currency,
        percentagesGrid: ViewGroup,
        presetPercentages: List<TippingViewModel.TippingOption>,
    ) {

        // Up to three preset options, followed by the custom amount button
        OPTIONS_BUTTONS_ID.asSequence().mapNotNull {
            // Ids missing from the layout are dropped, and only PresetPercentageButton views are
            // kept. The buttons then pair in list order with at most three options plus a trailing
            // null that marks the custom button. zip stops at the shorter side, so with two
            // options buttons 1 and 2 become presets, button 3 becomes custom and button 4 is left
            // untouched.
            percentagesGrid.findViewById<View>(it)
        }.filterIsInstance<PresetPercentageButton>()
            .zip(
                presetPercentages.asSequence().take(3) + null
            )
            .forEach { (button, option) ->

                if (option != null) {
                    // If formatAmountText gives null, the amount is read as minor units. For
                    // example, 1250 with 2 fraction digits is formatted as 12.50 in the default
                    // locale's currency style.
                    button.contentDescription = getString(
                        R.string.speech_in_app_tipping_preset_button,
                        option.title,
                        formatAmountText(option.amount, currency)
                            ?: NumberFormat.getCurrencyInstance(Locale.getDefault())
                                .apply { this.currency = currency }
                                .format(BigDecimal.valueOf(option.amount, currency.defaultFractionDigits))
                    )
                    button.bindTipAmount(
                        tipAmount = option,
                        currency = currency,
                    )
                    button.setOnClickListener {
                        viewModel.intent(TippingViewModel.ViewIntent.OptionSelected(option))
                    }
                } else {
                    button.contentDescription = getString(R.string.speech_in_app_tipping_custom_button)
                    button.bindCustomAmount()
                    button.setOnClickListener {
                        viewModel.intent(TippingViewModel.ViewIntent.CustomOption)
                    }
                }
                // A button becomes visible only once it is paired here, so unpaired buttons keep
                // their visibility from the layout.
                button.visibility = View.VISIBLE
            }
    }

    private fun onChooseTipping(state: TippingViewModel.State.ChooseTipping) {
        // The formatter is rebuilt on each state, so it follows both the state's currency and the
        // current default locale.
        val currencyFormatter = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .build()

        totalAmountComponent.setOttoAmount(
            currencyFormatter.formatAsOttoAmount(state.amount)
        )
        // The size is in pixels and comes from the theme's contrast attribute, or from the tipping
        // subtitle dimension when the theme does not define it.
        totalAmountComponent.amountSecondaryTextViewBottom.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            requireContext().theme.obtainDimension(
                attrRes = R.attr.contrast_textsize_regular,
                defValue = resources.getDimension(R.dimen.tipping_total_amount_subtitle)
            )
        )
        // The tax label goes below the amount in high contrast and above it otherwise.
        if(requireContext().theme.isHighContrast)
            totalAmountComponent.secondaryTextBottom = getString(R.string.in_app_tipping_total_incl_tax)
        else
            totalAmountComponent.secondaryTextTop = getString(R.string.in_app_tipping_total_incl_tax)

        // The helper view is shown only in a speech accessibility mode.
        helperView.setVisibilityVisibleOrGone(state.accessibilityModeType.isSpeechMode)
        initPresetPercentages(
            currency = state.currency,
            percentagesGrid = percentagesGrid,
            presetPercentages = state.options
        )
    }

    /**
     * Tints the start drawable with the button's current text color. If the drawable cannot be
     * loaded, null is passed and the left drawable is cleared.
     */
    private fun Button.setLeftDrawable(@DrawableRes drawableRes: Int) {
        val drawable = ContextCompat.getDrawable(requireContext(), drawableRes)?.let {
            DrawableCompat.wrap(it)
        }?.apply {
            setTint(currentTextColor)
        }
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_tipping_option, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        totalAmountComponent = view.findViewById(R.id.totalAmount)
        percentagesGrid = view.findViewById(R.id.preset_percentages_grid)
        accessibilityButton = view.findViewById(R.id.tipping_accessibility_button)
        tippingPresentationArea = view.findViewById(R.id.presentation_area)
        tippingTitle = view.findViewById(R.id.tipping_title)
        helperView = view.findViewById(R.id.helper_view)

        val skipButton = view.findViewById<Button>(R.id.tipping_skip_tip)
        // In a high-contrast theme, the presentation area and the accessibility entry button are
        // hidden.
        tippingPresentationArea.setVisibilityVisibleOrGone(!requireContext().theme.isHighContrast)
        accessibilityButton.setVisibilityVisibleOrGone(!requireContext().theme.isHighContrast)
        // 0 is the fallback when the theme has no primary text color.
        val textColor = requireContext().theme.obtainColor(
            android.R.attr.textColorPrimary,
            0
        )
        toolbar.navigationIcon?.setTint(textColor)

        val isHighContrast = requireContext().theme.isHighContrast
        // The total-amount style is applied only if the theme resolves the attribute.
        requireContext().theme.obtainResourceId(attrRes = R.attr.tipping_total_amount_style)?.let {
            totalAmountComponent.applyTheme(
                isHighContrast, it
            )
        }
        if (isHighContrast) {
            skipButton.gravity = Gravity.CENTER
            tippingTitle.gravity = Gravity.CENTER
        }

        skipButton.setOnClickListener {
            viewModel.intent(TippingViewModel.ViewIntent.DeclineTippingOffer)
        }

        toolbar.setNavigationOnClickListener {
            viewModel.intent(TippingViewModel.ViewIntent.Cancel)
        }

        accessibilityButton.setOnClickListener {
            viewModel.intent(TippingViewModel.ViewIntent.ShowAvailableAccessibilityModes)
        }
        // Observing with viewLifecycleOwner stops updates when the view is destroyed, so the
        // lateinit views are never touched after that.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is TippingViewModel.State.ChooseTipping -> onChooseTipping(state)
                is TippingViewModel.State.ShowAccessibilityModeOptions -> {
                    // The listener is set before show() so that the sheet's selection and dismiss
                    // callbacks reach this fragment.
                    AccessibilityBottomSheet.newInstance(state.supportedAccessibilityModes)
                        .also {
                            it.setListener(this)
                        }.show(
                            parentFragmentManager,
                            AccessibilityBottomSheet.TAG
                        )
                }

                is TippingViewModel.State.HideAccessibilityModeOptions -> {
                    // When the sheet is hidden, the view model is told to continue the flow.
                    viewModel.intent(TippingViewModel.ViewIntent.Continue)
                }
                else -> Unit
            }
        }
    }

    /**
     * Forwards the mode chosen in the bottom sheet to the view model.
     */
    override fun onDialogSelectAccessibilityMode(mode: AccessibilityModeType) {
        viewModel.intent(
            TippingViewModel.ViewIntent.SelectAccessibilityMode(
                mode = mode
            )
        )
    }

    /**
     * Closing the sheet sends the intent that leads back through HideAccessibilityModeOptions to
     * Continue.
     */
    override fun onDismiss() {
        viewModel.intent(TippingViewModel.ViewIntent.HideAvailableAccessibilityModes)
    }
}
