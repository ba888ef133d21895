/*
 * Shows three predefined tip options and opens an edit sheet for them. A caller builds it through
 * newInstance, whose Bundle holds the options, currency, max percentage and edit mode. Lazy
 * properties read these values on first use and seed an activity-scoped view model. onViewCreated
 * binds the option views from the arguments straight away and then observes the view model. An
 * Updated state rebinds the views, and EditPredefinedOptions shows the settings modal unless one
 * is already attached.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.Currency

internal class TerminalTippingPredefinedOptionsFragment : Fragment() {

    companion object {
        val TAG = "TerminalTippingPredefinedOptionsFragment"

        /**
         * editModeOrdinal stores an EditMode by its ordinal, so it must match the enum order that
         * modeByOrdinal reads back; it defaults to PERCENT.
         */
        fun newInstance(
            isTippingEnabled: Boolean,
            options: List<Int>,
            currency: Currency,
            maxPercentage: Int,
            editModeOrdinal: Int = TerminalTippingPredefinedOptionsViewModel.EditMode.PERCENT.ordinal
        ) = TerminalTippingPredefinedOptionsFragment().apply {
            arguments = Bundle().apply {
                putBoolean("TippingSettings.TippingEnabled.Key", isTippingEnabled)
                putIntegerArrayList(OPTIONS_KEY, ArrayList(options))
                putSerializable(CURRENCY_KEY, currency)
                putInt(MAX_PERCENTAGE_KEY, maxPercentage)
                putInt(EDIT_MODE_KEY, editModeOrdinal)
            }
        }

        private const val OPTIONS_KEY =
            "TerminalTippingPredefinedOptionsFragment.Options.Key"
        private const val CURRENCY_KEY =
            "TerminalTippingPredefinedOptionsFragment.Currency.Key"
        private const val MAX_PERCENTAGE_KEY =
            "TerminalTippingPredefinedOptionsFragment.MaxPercentage.Key"
        private const val EDIT_MODE_KEY =
            "TerminalTippingPredefinedOptionsFragment.EditMode.Key"
    }

    private val initialOptions: List<Int> by lazy {
        // Throws IllegalArgumentException on first access if the list is absent or empty.
        requireNotNull(arguments?.getIntegerArrayList(OPTIONS_KEY)?.takeIf { it.isNotEmpty() }) {
            "Empty options list"
        }
    }
    private val currency: Currency by lazy {
        requireNotNull(arguments?.getSerializable(CURRENCY_KEY) as? Currency) { "Unknown currency" }
    }
    private val maxPercentage: Int by lazy {
        // Bundle.getInt returns 0 for a missing key, so this check throws only when the fragment
        // has no arguments at all.
        requireNotNull(arguments?.getInt(MAX_PERCENTAGE_KEY)) { "Unknown max percentage" }
    }
    private val initialEditMode: TerminalTippingPredefinedOptionsViewModel.EditMode by lazy {
        // PERCENT is used when there are no arguments, or when the lookup yields null.
        arguments?.getInt(EDIT_MODE_KEY)?.let {
            TerminalTippingPredefinedOptionsViewModel.EditMode.modeByOrdinal(it)
        } ?: TerminalTippingPredefinedOptionsViewModel.EditMode.PERCENT
    }

    /**
     * Scoped to the host activity, so the factory and the argument values it reads are used only
     * when the activity has no instance yet; later fragments share that instance and its state.
     */
    private val viewModel: TerminalTippingPredefinedOptionsViewModel by activityViewModels {
        TerminalTippingPredefinedOptionsViewModel.Factory(
            initialOptions,
            currency,
            maxPercentage,
            initialEditMode
        )
    }

    /**
     * Assigned in onViewCreated; calling updateOptionViews before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var optionViews: List<TerminalTippingPredefinedOptionView>

    /**
     * This field is lost when the fragment is recreated, so the edit branch also looks the sheet
     * up by its tag.
     */
    private var selectionBottomSheet: TerminalTippingSettingsModalFragment? = null

    private fun updateOptionViews(
        options: List<Int>,
        currency: Currency,
        editMode: TerminalTippingPredefinedOptionsViewModel.EditMode
    ) {
        // zip stops at the shorter list: five options fill only the three views, and two options
        // leave the third view as it was. Positions are 1-based, so the second view is bound with
        // 2.
        optionViews.zip(options).forEachIndexed { index, (view, option) ->
            view.bind(index + 1, option, editMode, currency).also {
                view.contentDescription =
                    getString(R.string.touch_settings_tipping_predefined_option_content_desc, index + 1, option)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_terminal_tipping_predefined_options,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (parentFragment as? TerminalTippingSettingsFragment)?.run {
            // Runs only when the parent fragment is a TerminalTippingSettingsFragment; under any
            // other parent the title and focus stay as they are.
            setTitle(R.string.in_app_tipping_predefined_tip)
            resetAccessibilityFocus()
        }
        view.findViewById<ImageView>(R.id.tipping_pre_defined_options_edit).setOnClickListener {
            viewModel.intent(TerminalTippingPredefinedOptionsViewModel.ViewIntent.StartEdit)
        }
        optionViews = listOf(
            view.findViewById(R.id.tipping_pre_defined_option_1),
            view.findViewById(R.id.tipping_pre_defined_option_2),
            view.findViewById(R.id.tipping_pre_defined_option_3)
        )
        // Draws from the arguments at once; the observer below then replaces this with the view
        // model's state.
        updateOptionViews(initialOptions, currency, initialEditMode)
        // LiveData redelivers the last state to a new observer, so a recreated view can receive
        // EditPredefinedOptions again.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is TerminalTippingPredefinedOptionsViewModel.State.Updated -> updateOptionViews(
                    state.options,
                    state.currency,
                    state.editMode
                )
                is TerminalTippingPredefinedOptionsViewModel.State.EditPredefinedOptions -> {
                    val shownSheet = selectionBottomSheet
                        ?: childFragmentManager.findFragmentByTag(
                            TerminalTippingSettingsModalFragment.getTAG()
                        ) as? TerminalTippingSettingsModalFragment
                    // A sheet that is still attached, found through the field or under the tag, is
                    // kept instead of showing a second one; a detached one is replaced.
                    if (shownSheet?.isAdded == true) {
                        selectionBottomSheet = shownSheet
                        return@observe
                    }
                    selectionBottomSheet =
                        TerminalTippingSettingsModalFragment().apply {
                            show(childFragmentManager, TerminalTippingSettingsModalFragment.getTAG())
                        }
                }
            }
        }
    }
}
