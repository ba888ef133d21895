/*
 * Shows the three predefined tip options of the card reader's tipping settings and opens an edit
 * sheet when the title row is tapped. Arguments written by newInstance are read lazily and handed
 * to an activity-scoped view model factory. The rows are drawn from those arguments at once, then
 * the fragment follows the view model's state: Updated rebinds the rows, while
 * EditPredefinedOptions reports any validation errors to analytics and shows the modal sheet
 * unless one is already visible. Every analytics event is tagged with ReaderModel.DatecsV3.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.EditError
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.EditMode
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.State
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingPredefinedOptionsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter.Event
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.Currency

internal class V3TippingPredefinedOptionsFragment : Fragment() {

    /**
     * Assigned in onViewCreated. Calling updateOptionViews before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var optionViews: List<V3TippingPredefinedOptionView>

    /**
     * Keeps the last sheet shown, so repeated EditPredefinedOptions states do not stack duplicate
     * sheets.
     */
    private var selectionBottomSheet: V3TippingSettingsModalFragment? = null

    /**
     * Throws when there are no arguments, the key is absent or the list is empty. Being lazy, the
     * check runs only on first read, in onViewCreated or the view model factory.
     */
    private val initialOptions: List<Int> by lazy {
        arguments?.getIntegerArrayList(OPTIONS_KEY)
            ?.takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("Empty options list")
    }

    private val currency: Currency by lazy {
        arguments?.getSerializable(CURRENCY_KEY) as? Currency
            ?: throw IllegalArgumentException("Unknown currency")
    }

    /**
     * getInt returns 0 for a missing key, so this throws only when the arguments bundle itself is
     * null.
     */
    private val maxPercentage: Int by lazy {
        arguments?.getInt(MAX_PERCENTAGE_KEY)
            ?: throw IllegalArgumentException("Unknown max percentage")
    }

    /**
     * A missing key also reads as ordinal 0. PERCENT is used when there are no arguments or the
     * lookup yields null.
     */
    private val initialEditMode: EditMode by lazy {
        arguments?.getInt(EDIT_MODE_KEY)
            ?.let { EditMode.modeByOrdinal(it) } ?: EditMode.PERCENT
    }

    /**
     * The factory runs only when the activity has no instance yet. A view model that already
     * exists keeps its own values, and this fragment's arguments are then ignored.
     */
    private val viewModel by activityViewModels<V3TippingPredefinedOptionsViewModel> {
        V3TippingPredefinedOptionsViewModel.Factory(
            initialOptions, currency, maxPercentage, initialEditMode,
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_v3_tipping_predefined_options,
            container,
            false,
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val parent = parentFragment as? V3TippingSettingsFragment
        (parent)?.setToolbarTitle(R.string.v3_settings_tipping_style_predefined_title)
        (parent)?.resetAccessibilityFocus()
        view.findViewById<OttoListItemComponent>(R.id.tipping_pre_defined_options_title).setOnClickListener {
            reportClickedEditTipOptions()
            viewModel.intent(ViewIntent.StartEdit)
        }
        optionViews = listOf<V3TippingPredefinedOptionView>(
            view.findViewById(R.id.tipping_pre_defined_option_1),
            view.findViewById(R.id.tipping_pre_defined_option_2),
            view.findViewById(R.id.tipping_pre_defined_option_3)
        )
        // Fills the rows from the arguments before observing, so they show values even before the
        // first state arrives.
        updateOptionViews(initialOptions, currency, initialEditMode)
        reportViewedPredefinedOptions()
        viewModel.state.observe(viewLifecycleOwner) {
            when(it) {
                is State.Updated -> updateOptionViews(it.options, it.currency, it.editMode)
                is State.EditPredefinedOptions -> {
                    maybeReportEditErrors(it.editErrors, it.modifiedOptions)
                    // isVisible turns false once the sheet is dismissed, so the next edit state
                    // creates a fresh sheet.
                    val sameInstance = selectionBottomSheet?.isVisible == true
                    if (!sameInstance) {
                        selectionBottomSheet = V3TippingSettingsModalFragment().also {
                            it.show(childFragmentManager, V3TippingSettingsModalFragment.getTAG())
                        }
                    }
                }
            }
        }
    }

    private fun maybeReportEditErrors(editErrors: List<EditError>, modifiedOptions: List<Int?>) {
        // Returns early when every entry is NONE, and also when the list is empty.
        if (editErrors.none { it != EditError.NONE }) {
            return
        }
        editErrors.forEachIndexed { index, error ->
            if (error != EditError.NONE) {
                // Slots are 1-based, so an error at index 2 is reported as slot 3. modifiedOptions
                // is indexed in step with editErrors, so it must be at least as long.
                val slot = index + 1
                InternalDependencyHolder.instance.analyticsReporter.report(
                    Event.FailedEditTipValidation(slot, error.name, modifiedOptions[index], ReaderModel.DatecsV3)
                )
            }
        }
    }

    private fun reportClickedEditTipOptions() {
        InternalDependencyHolder.instance.analyticsReporter.report(
            Event.ClickedEditTipOptions(ReaderModel.DatecsV3)
        )
    }

    private fun reportViewedPredefinedOptions() {
        InternalDependencyHolder.instance.analyticsReporter.report(
            Event.ViewedPredefinedTipScreen(ReaderModel.DatecsV3)
        )
    }

    private fun updateOptionViews(options: List<Int>, currency: Currency, editMode: EditMode) {
        // zip stops at the shorter list. Four options fill only the three rows, while two options
        // leave the third row as it was.
        optionViews.zip(options).forEachIndexed { index, (optionView, option) ->
            optionView.bind(index + 1, option, editMode, currency)
            // Formatted with the 1-based position and the raw option value, matching the slot
            // passed to bind.
            optionView.contentDescription = getString(R.string.touch_settings_tipping_predefined_option_content_desc, index + 1, option)
        }
    }

    companion object {
        val TAG = "V3TippingPredefinedOptionsFragment"

        private const val OPTIONS_KEY = "V3TippingPredefinedOptionsFragment.Options.Key"
        private const val CURRENCY_KEY = "V3TippingPredefinedOptionsFragment.Currency.Key"
        private const val MAX_PERCENTAGE_KEY = "V3TippingPredefinedOptionsFragment.MaxPercentage.Key"
        private const val EDIT_MODE_KEY = "V3TippingPredefinedOptionsFragment.EditMode.Key"

        fun newInstance(isTippingEnabled: Boolean,
                        options: List<Int>,
                        currency: Currency,
                        maxPercentage: Int,
                        editModeOrdinal: Int = EditMode.PERCENT.ordinal): V3TippingPredefinedOptionsFragment {
            return V3TippingPredefinedOptionsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("TippingSettings.TippingEnabled.Key", isTippingEnabled)
                    // Copied into an ArrayList because putIntegerArrayList accepts only that type.
                    putIntegerArrayList(OPTIONS_KEY, ArrayList(options))
                    putSerializable(CURRENCY_KEY, currency)
                    putInt(MAX_PERCENTAGE_KEY, maxPercentage)
                    // The ordinal is stored as given. initialEditMode maps it back through
                    // modeByOrdinal and falls back to PERCENT.
                    putInt(EDIT_MODE_KEY, editModeOrdinal)
                }
            }
        }
    }
}
