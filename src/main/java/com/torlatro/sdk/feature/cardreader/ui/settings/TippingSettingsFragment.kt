/*
 * Shows a settings screen where tipping and refund tipping can be switched on or off and a tipping
 * style chosen, all driven by state from a view model tied to the activity. onViewCreated binds
 * the views, reads the arguments that newInstance stored, observes the state and turns user input
 * into view model intents. Each Available state sets both switches and hands the style radio
 * buttons to maybeShowTippingStyles. Loading hides every control behind a progress bar, while
 * NotAvailable and NoConfiguration leave the views as they were. The read-more link reports an
 * analytics event and then opens the market data URI in an outside viewer.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.RadiobuttonGroupComponent
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import com.torlatro.sdk.feature.cardreader.models.settings.TippingSettingsViewModel
import com.torlatro.sdk.feature.cardreader.models.settings.TippingSettingsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.ui.TorlatroFragment

public class TippingSettingsFragment : TorlatroFragment() {

    private lateinit var toolbar: Toolbar
    private lateinit var progress: ProgressBar
    private lateinit var tippingSwitch: SwitchComponent
    private lateinit var refundTippingSwitch: SwitchComponent
    private lateinit var refundTippingContainer: Group
    private lateinit var tippingStylesGroup: RadiobuttonGroupComponent
    private lateinit var tippingStyleAmount: RadiobuttonComponent
    private lateinit var tippingStylePercentage: RadiobuttonComponent
    private lateinit var readMore: View
    private lateinit var title: View
    private lateinit var subtitle: View

    /**
     * Read from the arguments before the state is observed; while it is null the read-more link
     * stays hidden in every Available state.
     */
    private var marketData: String? = null
    /**
     * Only half of the condition for showing the refund row; the view model must also report
     * refund tipping as available.
     */
    private var showRefundTipToggle: Boolean = false

    /**
     * Because the owner is the activity, the instance survives recreation of this fragment, and
     * any fragment of that activity asking the same way gets the same instance.
     */
    private val viewModel by viewModels<TippingSettingsViewModel>(ownerProducer = { requireActivity() })

    /**
     * Kept as fields so that each Available state replaces them on the style buttons instead of
     * adding one more.
     */
    private val amountStyleListener = SelectControlComponent.OnCheckedChangeListener { _, isChecked ->
        if (isChecked) viewModel.intent(ViewIntent.SelectAmountStyle)
    }
    /**
     * Only the change to checked sends an intent, so the button that loses its check when the
     * other is picked sends nothing.
     */
    private val percentageStyleListener = SelectControlComponent.OnCheckedChangeListener { _, isChecked ->
        if (isChecked) viewModel.intent(ViewIntent.SelectPercentageStyle)
    }

    /**
     * Inflated without attaching to the container; the fragment manager attaches the returned
     * view.
     */
    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_tipping_settings, container, false)
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.tipping_settings_toolbar)
        toolbar.setTitle(R.string.touch_settings_tipping_activity_title)
        toolbar.setSubtitle(R.string.card_reader_datecs_V1)

        toolbar.setNavigationIcon(R.drawable.otto_icon_simpleandarrows_arrow_left_m)
        // BlendModeColorFilter exists only from API 29, so older devices use the PorterDuff
        // overload; mutate keeps the tint from reaching other users of the same drawable resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            toolbar.navigationIcon?.mutate()?.colorFilter = BlendModeColorFilter(requireContext().getColor(R.color.iconDefault), BlendMode.SRC_IN)
        } else {
            toolbar.navigationIcon?.mutate()?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.iconDefault), PorterDuff.Mode.SRC_IN)
        }
        // Back navigation is left to the activity rather than handled by the fragment.
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }

        // Retrieve from args if available
        marketData = arguments?.getString(TIPPING_SETTINGS_MARKET_DATA_URI)
        // A missing key or missing bundle both fall back to false.
        showRefundTipToggle = arguments?.getBoolean(TIPPING_SETTINGS_SHOW_REFUND_TIP) ?: false

        progress = view.findViewById(R.id.tipping_progress)
        tippingSwitch = view.findViewById(R.id.tipping_switch)
        refundTippingSwitch = view.findViewById(R.id.refund_tipping_switch)
        refundTippingContainer = view.findViewById(R.id.refund_tipping_container)
        tippingStylesGroup = view.findViewById(R.id.tipping_styles_group)
        tippingStyleAmount = view.findViewById(R.id.tipping_style_amount)
        tippingStylePercentage = view.findViewById(R.id.tipping_style_percentage)
        readMore = view.findViewById(R.id.tipping_read_more)
        title = view.findViewById(R.id.enable_tipping_title)
        subtitle = view.findViewById(R.id.enable_tipping_subtitle)

        // Bound to the view lifecycle, so updates stop when the view is destroyed, and a recreated
        // view gets the latest state again.
        viewModel.state.observe(viewLifecycleOwner) {
            when (it) {
                is TippingSettingsViewModel.State.Available -> {
                    progress.visibility = View.GONE
                    title.visibility = View.VISIBLE
                    subtitle.visibility = View.VISIBLE
                    tippingSwitch.visibility = View.VISIBLE
                    // Both must hold, for example refund tipping available but the argument false
                    // still gives GONE.
                    refundTippingContainer.visibility = if (it.isRefundTippingAvailable && showRefundTipToggle) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    // Made visible here, but maybeShowTippingStyles hides it again when fewer than
                    // two styles are offered.
                    tippingStylesGroup.visibility = View.VISIBLE
                    readMore.visibility = if (marketData == null) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                    maybeShowTippingStyles(it)
                }
                TippingSettingsViewModel.State.Loading -> {
                    progress.visibility = View.VISIBLE
                    title.visibility = View.GONE
                    subtitle.visibility = View.GONE
                    tippingSwitch.visibility = View.GONE
                    refundTippingContainer.visibility = View.GONE
                    tippingStylesGroup.visibility = View.GONE
                    readMore.visibility = View.GONE
                }
                // Nothing is changed, so after a Loading state the progress bar stays on screen.
                TippingSettingsViewModel.State.NotAvailable -> {
                    // Do nothing
                }
                TippingSettingsViewModel.State.NoConfiguration -> {
                    // Do nothing
                }
            }
        }

        // Opens the market data link
        readMore.setOnClickListener {
            // The event carries the tipping switch's current checked state and the DatecsV2 reader
            // model.
            InternalDependencyHolder.instance.analyticsReporter.report(
                InternalAnalyticsReporter.Event.ClickedTippingSettingsReadMore(
                    tippingSwitch.isChecked(),
                    ReaderModel.DatecsV2
                )
            )

            // Parses the string passed in through the fragment arguments.
            val uri = Uri.parse(marketData)

            val intent = Intent(Intent.ACTION_VIEW, uri)
            // NEW_TASK opens the viewer in its own task rather than on top of this activity's
            // stack.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            startActivity(intent)
        }

        // Every toggle sends an intent, so the view model, not this fragment, decides what the
        // next state shows.
        tippingSwitch.addOnCheckChangeListener { _, isChecked ->
            viewModel.intent(if (isChecked) ViewIntent.EnableTipping else ViewIntent.DisableTipping)
        }

        refundTippingSwitch.addOnCheckChangeListener { _, isChecked ->
            viewModel.intent(if (isChecked) ViewIntent.EnableRefundTipping else ViewIntent.DisableRefundTipping)
        }
    }

    /**
     * Applies the enabled flags to both switches, then sets up the style buttons only when there
     * is a real choice.
     */
    private fun maybeShowTippingStyles(availableState: TippingSettingsViewModel.State.Available) {
        tippingSwitch.setChecked(availableState.isTippingEnabled)
        refundTippingSwitch.setChecked(availableState.isRefundTippingEnabled)

        // For example two styles give a visible group with both buttons set up, while one or zero
        // styles hide the group and return early.
        val supportedStylesCount = availableState.availableStyles.size

        // Show styles only when there is more than one to choose from
        tippingStylesGroup.visibility = if (supportedStylesCount > 1) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Nothing more to set up with a single option or none
        if (supportedStylesCount <= 1) return

        // Show styles
        tippingStyleAmount.isEnabled = availableState.isTippingEnabled
        tippingStyleAmount.setHintText(getString(R.string.tipping_settings_amounts_subtitle))
        // Removing first means repeated Available states leave one listener on the button instead
        // of piling up copies.
        tippingStyleAmount.removeOnCheckChangeListener(amountStyleListener)
        tippingStyleAmount.addOnCheckChangeListener(amountStyleListener)

        // With tipping off, both style buttons stay visible but cannot be picked.
        tippingStylePercentage.isEnabled = availableState.isTippingEnabled
        tippingStylePercentage.setHintText(getString(R.string.tipping_settings_percentage_subtitle))
        tippingStylePercentage.removeOnCheckChangeListener(percentageStyleListener)
        // The current selection is applied next: Total and Extra both check the amount button,
        // Percent checks the percentage button, and any other style changes neither.
        tippingStylePercentage.addOnCheckChangeListener(percentageStyleListener)

        // Set current selection
        when (availableState.activeStyle) {
            is GratuityRequestType.Total, is GratuityRequestType.Extra -> tippingStyleAmount.setChecked(true)
            is GratuityRequestType.Percent -> tippingStylePercentage.setChecked(true)
            else -> Unit
        }
    }

    public companion object {
        /**
         * Argument key for the market data link; its value decides whether the read-more link can
         * appear.
         */
        public const val TIPPING_SETTINGS_MARKET_DATA_URI: String = "TippingSettings.MarketData.Uri"
        /**
         * Argument key for the flag that allows the refund tipping row.
         */
        public const val TIPPING_SETTINGS_SHOW_REFUND_TIP: String = "TippingSettings.RefundTip.toggle"

        /**
         * Builds the fragment with its arguments; a null marketData hides the read-more link, and
         * a null showRefundTipToggle is stored as false.
         */
        public fun newInstance(marketData: String?, showRefundTipToggle: Boolean? = false): Fragment {
            val fragment = TippingSettingsFragment()
            val bundle = Bundle().apply {
                putString(TIPPING_SETTINGS_MARKET_DATA_URI, marketData)
                putBoolean(TIPPING_SETTINGS_SHOW_REFUND_TIP, showRefundTipToggle ?: false)
            }
            // The values are kept in arguments, which survive fragment recreation, so
            // onViewCreated can read them again each time.
            fragment.arguments = bundle
            return fragment
        }
    }
}
