/*
 * Shows the card reader's tipping settings screen and keeps it in step with a view model that is
 * shared across the activity. On view creation it sends a Start intent carrying the refund-toggle
 * flag, then renders every emitted state. Progress, error and content visibility are set first,
 * then the switches and navigation rows for the concrete state. A single shared listener turns
 * each switch change into a view model intent. A checked tip-style row shows a navigation
 * container that asks the parent settings fragment to swap in a detail screen.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel.State
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

class V3TippingSelectionFragment : Fragment() {
    /**
     * Scoped to the activity, so every fragment of that activity that asks for this view model
     * gets the same instance, and its state outlives this fragment being replaced.
     */
    private val viewModel: V3TippingSelectionViewModel by activityViewModels()

    private lateinit var content: Group
    private lateinit var errorPlaceholder: ConstraintLayout
    private lateinit var acceptText: TextView
    private lateinit var accept: SwitchComponent
    private lateinit var progress: ProgressBar
    private lateinit var image: ImageView
    private lateinit var customTip: RadiobuttonComponent
    private lateinit var predefinedTip: RadiobuttonComponent
    private lateinit var customTipNavView: FrameLayout
    private lateinit var predefinedTipNavView: FrameLayout
    private lateinit var refundTippingSwitch: SwitchComponent
    /**
     * Reads the flag written by newInstance; it falls back to false when there are no arguments or
     * the key is absent.
     */
    private val shouldShowRefundToggle: Boolean
        get() = arguments?.getBoolean("V3TippingSettings.RefundTip.toggle") ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_v3_tipping_selection, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Safe cast: when the parent is not a V3TippingSettingsFragment, the toolbar setup is
        // skipped silently, and later navigation does nothing.
        val settingsFragment = parentFragment as? V3TippingSettingsFragment
        settingsFragment?.apply {
            setToolbarTitle(titleResId = R.string.touch_settings_tipping_activity_title, subtitleResId = R.string.card_reader_datecs_V3)
            resetAccessibilityFocus()
        }

        content = view.findViewById(R.id.tipping_content)
        errorPlaceholder = view.findViewById(R.id.tipping_settings_error_ph)
        acceptText = view.findViewById(R.id.tipping_accept_text)
        accept = view.findViewById(R.id.tipping_accept)
        progress = view.findViewById(R.id.tipping_progress)
        image = view.findViewById(R.id.tipping_image)
        customTip = view.findViewById(R.id.tipping_custom_tip_switch)
        predefinedTip = view.findViewById(R.id.tipping_pre_defined_tip_switch)
        customTipNavView = view.findViewById(R.id.tipping_custom_tip_nav_container)
        predefinedTipNavView = view.findViewById(R.id.tipping_pre_defined_tip_nav_container)
        refundTippingSwitch = view.findViewById(R.id.refund_tipping_switch)
        // Kept as locals because only the state observer below uses them.
        val tippingSelection = view.findViewById<Group>(R.id.tipping_selection)
        // Read through a safe call in the observer, so a null result from findViewById leaves the
        // refund row untouched.
        val refundTippingContainer = view.findViewById<Group>(R.id.refund_tipping_container)

        // Sent before observing, so the first states the view model emits already reflect whether
        // the refund toggle should be offered.
        viewModel.intent(ViewIntent.Start(shouldShowRefundToggle))
        // Bound to the view lifecycle, so the observer is dropped when the view is destroyed and
        // never touches views from an old inflation.
        viewModel.state.observe(viewLifecycleOwner) {
            updateProgress(it)
            updateErrorPlaceholder(it)
            updateContent(it)
            // Runs for every state, including Loading, because it comes before the early return
            // below.
            updateTippingEnabledArg()

            // While loading, only the progress bar changes; switch and selection state stay as
            // they were.
            if (it == State.Loading) return@observe

            // Loading and TippingUnavailable are compared with ==, while the other two states are
            // matched with is because they carry data.
            if (it == State.TippingUnavailable) {
                accept.setSwitchEnabled(false)
            } else if (it is State.TippingDisabled) {
                accept.setChecked(false)
                tippingSelection.visibility = View.GONE
                refundTippingContainer?.visibility = View.GONE
            } else if (it is State.TippingEnabled) {
                accept.setChecked(true)
                tippingSelection.visibility = View.VISIBLE
                // The refund row is shown only when the state reports refund as available.
                refundTippingContainer?.visibility = if (it.isRefundAvailable) View.VISIBLE else View.GONE
                updateSwitches(it)
                updateNavigation(it)
            }
        }

        accept.addOnCheckChangeListener(onCheckedChangeListener)
        acceptText.setOnClickListener { accept.toggle() }

        customTip.addOnCheckChangeListener(onCheckedChangeListener)
        customTip.setHintText(getString(R.string.v3_settings_tipping_style_custom_tip_subtitle))
        predefinedTip.addOnCheckChangeListener(onCheckedChangeListener)
        predefinedTip.setHintText(getString(R.string.v3_settings_tipping_style_predefined_subtitle))
        refundTippingSwitch.addOnCheckChangeListener(onCheckedChangeListener)
    }

    /**
     * Both Total and Extra count as custom-amount tipping; a null request type gives false.
     */
    private fun isCustomAmountTipping(requestType: GratuityRequestType?) =
            requestType is GratuityRequestType.Total || requestType is GratuityRequestType.Extra

    /**
     * Only Percent counts as predefined; a null request type gives false.
     */
    private fun isPredefinedOptionsTipping(requestType: GratuityRequestType?) = requestType is GratuityRequestType.Percent

    private fun updateContent(state: State) {
        content.visibility = if (state.isTippingAvailable) View.VISIBLE else View.INVISIBLE
    }

    private fun updateErrorPlaceholder(state: State) {
        errorPlaceholder.visibility = when (state) {
            is State.TippingUnavailable -> View.VISIBLE
            else -> View.INVISIBLE
        }
    }

    private fun updateProgress(state: State) {
        progress.visibility = when (state) {
            is State.Loading -> View.VISIBLE
            else -> View.INVISIBLE
        }
    }

    /**
     * A row is enabled when at least one available style belongs to its group, and checked when
     * the selected style does. For example, availableStyles [Percent] with selectedStyle Percent
     * gives customTip disabled and unchecked, and predefinedTip enabled and checked.
     */
    private fun updateSwitches(state: State.TippingEnabled) {
        customTip.apply {
            isEnabled = state.availableStyles.any { isCustomAmountTipping(it) }
            isChecked = isCustomAmountTipping(state.selectedStyle)
        }
        predefinedTip.apply {
            isEnabled = state.availableStyles.any { isPredefinedOptionsTipping(it) }
            isChecked = isPredefinedOptionsTipping(state.selectedStyle)
        }
        refundTippingSwitch.isChecked = state.isRefundEnabled
    }

    /**
     * The reader model is always reported as DatecsV3, whatever the style label.
     */
    private fun reportSelectedStyleClicked(selectedStyle: String) {
        InternalDependencyHolder.instance.analyticsReporter
            .report(InternalAnalyticsReporter.Event.ClickedSelectedStyle(selectedStyle, ReaderModel.DatecsV3))
    }

    private fun openCustomTipSettings(state: State.TippingEnabled) {
        val settingsFragment = parentFragment as? V3TippingSettingsFragment
        // Passes the accept switch's isEnabled value, not its checked value.
        val isTippingEnabled = accept.isEnabled
        val selectedStyle = state.selectedStyle
        settingsFragment?.replaceFragment(
            V3TippingCustomAmountFragment.newInstance(isTippingEnabled, selectedStyle.hexCode),
            V3TippingCustomAmountFragment.TAG
        )
    }

    private fun openPredefinedOptionsSettings(state: State.TippingEnabled) {
        val settingsFragment = parentFragment as? V3TippingSettingsFragment
        // The cast throws ClassCastException unless selectedStyle is Percent. The container that
        // calls this is clickable only while predefinedTip is checked, and updateSwitches checks
        // it only for Percent.
        val options = (state.selectedStyle as GratuityRequestType.Percent).options
        val isTippingEnabled = accept.isEnabled
        settingsFragment?.replaceFragment(
            V3TippingPredefinedOptionsFragment.newInstance(isTippingEnabled, options, state.currency, state.maxPercentage),
            V3TippingPredefinedOptionsFragment.TAG
        )
    }

    /**
     * The click lambdas capture the state they were bound with. Each TippingEnabled state re-binds
     * them, so a click always opens settings with the latest state.
     */
    private fun updateNavigation(state: State.TippingEnabled) {
        if (customTip.isChecked) {
            customTipNavView.visibility = View.VISIBLE
            customTipNavView.setOnClickListener {
                reportSelectedStyleClicked("Custom")
                openCustomTipSettings(state)
            }
        } else {
            // Hiding the row and clearing its listeners keeps a stale state from being opened
            // through an unchecked style.
            customTipNavView.visibility = View.GONE
            customTipNavView.setOnClickListener(null)
            customTip.setOnClickListener(null)
        }

        if (predefinedTip.isChecked){
            predefinedTipNavView.visibility = View.VISIBLE
            predefinedTipNavView.setOnClickListener {
                reportSelectedStyleClicked("Predefined")
                openPredefinedOptionsSettings(state)
            }
        } else {
            predefinedTipNavView.visibility = View.GONE
            predefinedTipNavView.setOnClickListener(null)
            predefinedTip.setOnClickListener(null)
        }
    }

    private fun updateTippingEnabledArg() {
        // Writes into this fragment's own arguments bundle on each state, under a key different
        // from the one read by shouldShowRefundToggle.
        arguments?.putBoolean("TippingSettings.TippingEnabled.Key", accept.isEnabled)
    }

    /**
     * Declared as a property, so it is created at construction and is ready before onViewCreated
     * registers it. It works out which component fired by identity.
     */
    private val onCheckedChangeListener = SelectControlComponent.OnCheckedChangeListener { view, checked ->
        when (view) {
            accept -> if (checked) viewModel.intent(ViewIntent.EnableTipping) else viewModel.intent(ViewIntent.DisableTipping)
            // Only a check sends an intent for the tip-style radios; unchecking sends nothing.
            customTip -> if (checked) {
                viewModel.intent(ViewIntent.SelectCustomTipAmount)
            }
            predefinedTip -> if (checked) {
                viewModel.intent(ViewIntent.SelectPredefinedTipping)
            }
            refundTippingSwitch -> {
                if (checked) viewModel.intent(ViewIntent.EnableRefundTipping)
                else viewModel.intent(ViewIntent.DisableRefundTipping)
            }
        }
    }

    companion object {
        /**
         * The returned fragment carries the flag under the same key that shouldShowRefundToggle
         * reads.
         */
        fun newInstance(shouldShowRefundToggle: Boolean): V3TippingSelectionFragment {
            val args = bundleOf(
                "V3TippingSettings.RefundTip.toggle" to shouldShowRefundToggle,
            )
            val fragment = V3TippingSelectionFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
