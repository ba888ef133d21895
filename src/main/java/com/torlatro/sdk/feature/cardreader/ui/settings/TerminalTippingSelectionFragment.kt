/*
 * Shows the tipping settings screen for a card reader and turns each state from a view model
 * shared across the activity into widget visibility, switch values and navigation. On every state
 * emission, the helper methods first set progress, error and content visibility and store the
 * switch's enabled flag in the fragment arguments. Only after that does the state-specific branch
 * adjust the switches. User input flows back through a single check listener that sends view
 * intents. Tapping a selected style's row asks the parent TerminalTippingSettingsFragment to
 * replace this screen with the matching detail fragment.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingSelectionViewModel
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingSelectionViewModel.ViewIntent.DisableTipping
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingSelectionViewModel.ViewIntent.EnableTipping
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingSelectionViewModel.ViewIntent.SelectCustomTipAmount
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingSelectionViewModel.ViewIntent.SelectPredefinedTipping
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

internal class TerminalTippingSelectionFragment : Fragment() {

    /**
     * The view model is scoped to the activity, so this screen and the detail fragments it opens
     * read and change the same tipping state.
     */
    private val viewModel: TerminalTippingSelectionViewModel by activityViewModels()

    private lateinit var content: Group
    private lateinit var errorPlaceholder: ConstraintLayout
    private lateinit var accept: SwitchComponent
    private lateinit var acceptText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var image: ImageView

    private lateinit var customTip: RadiobuttonComponent
    private lateinit var predefinedTip: RadiobuttonComponent

    private lateinit var customTipNavView: FrameLayout
    private lateinit var predefinedTipNavView: FrameLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
        = inflater.inflate(R.layout.fragment_terminal_tipping_selection, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe cast means that under any other parent, the title and focus reset are skipped,
        // and the row clicks set later do nothing.
        val settingsFragment = parentFragment as? TerminalTippingSettingsFragment
        settingsFragment?.setTitle(R.string.touch_settings_tipping_activity_title)
        settingsFragment?.resetAccessibilityFocus()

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
        // This group is local but captured by the observer, which hides the style options whenever
        // tipping is disabled.
        val allCardsContainer = view.findViewById<Group>(R.id.tipping_selection)
        
        // The four visibility and argument updates run for every state, including Loading and
        // TippingUnavailable, before the when block can return early.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            updateProgress(state)
            updateErrorPlaceholder(state)
            updateContent(state)
            updateTippingEnabledArg()

            when {
                // Loading and TippingUnavailable are compared with ==, while the other two use is
                // because they carry data; returning early leaves the switches and rows as the
                // previous state set them.
                state == TerminalTippingSelectionViewModel.State.Loading -> return@observe
                state == TerminalTippingSelectionViewModel.State.TippingUnavailable -> {
                    // Only the switch's enabled flag changes here, and its checked value stays as
                    // it was.
                    accept.setSwitchEnabled(false)
                    return@observe
                }
                state is TerminalTippingSelectionViewModel.State.TippingDisabled -> {
                    accept.setChecked(false)
                    allCardsContainer.visibility = GONE
                }
                state is TerminalTippingSelectionViewModel.State.TippingEnabled -> {
                    accept.setChecked(true)
                    allCardsContainer.visibility = VISIBLE
                    // The radio buttons are updated before navigation on purpose, because
                    // updateNavigation reads their checked values to decide which rows are
                    // clickable.
                    updateSwitches(state)
                    updateNavigation(state)
                }
            }
        }

        accept.addOnCheckChangeListener(onCheckedChangeListener)
        // Tapping the label goes through toggle, so it reaches the same check listener and intents
        // as tapping the switch itself.
        acceptText.setOnClickListener { accept.toggle() }
        customTip.addOnCheckChangeListener(onCheckedChangeListener)
        customTip.setHintText(getString(R.string.in_app_tipping_custom_tip_amount_description))
        predefinedTip.addOnCheckChangeListener(onCheckedChangeListener)
        predefinedTip.setHintText(getString(R.string.in_app_tipping_predefined_tip_description))
    }

    /**
     * A Bundle is created if the fragment has none. The stored value is whether the switch can be
     * used, not whether it is checked.
     */
    private fun updateTippingEnabledArg() {
        (arguments ?: Bundle().also { arguments = it }).putBoolean("TippingSettings.TippingEnabled.Key", accept.isEnabled)
    }

    private fun updateProgress(state: TerminalTippingSelectionViewModel.State) {
        // INVISIBLE rather than GONE keeps each view's layout space, so the screen does not shift
        // between states.
        progress.visibility = if (state == TerminalTippingSelectionViewModel.State.Loading) VISIBLE else INVISIBLE
    }

    private fun updateErrorPlaceholder(state: TerminalTippingSelectionViewModel.State) {
        errorPlaceholder.visibility = if (state == TerminalTippingSelectionViewModel.State.TippingUnavailable) VISIBLE else INVISIBLE
    }

    private fun updateContent(state: TerminalTippingSelectionViewModel.State) {
        // Content visibility depends only on isTippingAvailable, separately from the when branches
        // in the observer.
        content.visibility = if (state.isTippingAvailable) VISIBLE else INVISIBLE
    }

    private fun updateSwitches(state: TerminalTippingSelectionViewModel.State.TippingEnabled) {
        // Each button is enabled when any available style matches its kind and checked only when
        // the selected style does. For example, available [Percent] with Percent selected gives a
        // disabled, unchecked custom button and an enabled, checked predefined one.
        customTip.isEnabled = state.availableStyles.any(::isCustomAmountTipping)
        customTip.isChecked = isCustomAmountTipping(state.selectedStyle)
        predefinedTip.isEnabled = state.availableStyles.any(::isPredefinedOptionsTipping)
        predefinedTip.isChecked = isPredefinedOptionsTipping(state.selectedStyle)
    }

    private fun updateNavigation(state: TerminalTippingSelectionViewModel.State.TippingEnabled) {
        // A null listener for an unchecked button means only the selected style's row opens a
        // detail screen. The listener is rebuilt on each TippingEnabled state and captures that
        // state's values.
        customTipNavView.setOnClickListener(
            if (customTip.isChecked) View.OnClickListener {
                reportSelectedStyleClicked("Custom")
                (parentFragment as? TerminalTippingSettingsFragment)?.replaceFragment(
                    TerminalTippingCustomAmountFragment.newInstance(
                        accept.isEnabled,
                        getCustomAmountImage(state.availableStyles),
                    ), TerminalTippingCustomAmountFragment.TAG
                )
            } else null
        )

        predefinedTipNavView.setOnClickListener(
            if (predefinedTip.isChecked) View.OnClickListener {
                reportSelectedStyleClicked("Predefined")
                (parentFragment as? TerminalTippingSettingsFragment)?.replaceFragment(
                    TerminalTippingPredefinedOptionsFragment.newInstance(
                        accept.isEnabled,
                        (state.selectedStyle as? GratuityRequestType.Percent)?.options ?: emptyList(),
                        state.currency,
                        state.maxPercentage,
                    ), TerminalTippingPredefinedOptionsFragment.TAG
                )
            } else null
        )
    }

    /**
     * One listener serves all three controls, and when(view) picks the branch by the control that
     * fired. For the radio buttons, only a change to checked sends an intent, so an unchecking
     * change sends nothing.
     */
    private val onCheckedChangeListener = SelectControlComponent.OnCheckedChangeListener { view, isChecked ->
        when(view) {
            accept -> viewModel.intent(
                if (isChecked) EnableTipping else DisableTipping
            )
            customTip -> if (isChecked) {
                viewModel.intent(SelectCustomTipAmount)
            }
            predefinedTip -> if (isChecked) {
                viewModel.intent(SelectPredefinedTipping)
            }
        }
    }

    /**
     * Only the first style that is not Percent is checked. For example, [Percent, Extra] gives the
     * extra image, while [Total] or [Percent] alone, where find returns null, gives the total
     * image.
     */
    private fun getCustomAmountImage(availableStyles: List<GratuityRequestType>) =
        if (availableStyles.find { it !is GratuityRequestType.Percent } is GratuityRequestType.Extra)
            R.drawable.activation_touch_in_app_tipping_extra
        else
            R.drawable.activation_touch_in_app_tipping_total

    /**
     * Total and Extra both count as custom-amount styles and share one radio button.
     */
    private fun isCustomAmountTipping(type: GratuityRequestType) = type is GratuityRequestType.Total || type is GratuityRequestType.Extra

    private fun isPredefinedOptionsTipping(type: GratuityRequestType) = type is GratuityRequestType.Percent

    private fun reportSelectedStyleClicked(style: String) {
        // The reader model is fixed to DatecsTouchV1 in every event, whatever reader is in use.
        InternalDependencyHolder.instance.analyticsReporter.report(InternalAnalyticsReporter.Event.ClickedSelectedStyle(style, ReaderModel.DatecsTouchV1))
    }
}
