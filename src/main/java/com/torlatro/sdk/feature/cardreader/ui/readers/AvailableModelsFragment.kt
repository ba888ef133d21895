/*
 * Shows the card reader models that can be paired, taken from the SelectModel state of a view
 * model shared with the host activity, and sends taps back to that view model. onViewCreated
 * postpones the enter transition, sets up the list and the animated bullet drawable, then starts
 * observing state. Each SelectModel state replaces all rows and lets the postponed transition run.
 * A tap on a model sends a SelectModel intent. The buy button opens a localized URL and reports an
 * analytics event only when an activity accepted the URL.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.readers.pairing.AvailableModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.AnimatableRestarter
import java.util.concurrent.TimeUnit

internal class AvailableModelsFragment : Fragment() {

    /**
     * Scoped to the host activity, so state and intents are shared with the activity's other
     * fragments.
     */
    private val viewModel: CardReadersViewModel by activityViewModels()
    /**
     * Every state other than SelectModel is ignored, so the list keeps its last rows while other
     * states are emitted.
     */
    private val observer: Observer<ReadersSettingsViewModel.State> = Observer {
        if (it is ReadersSettingsViewModel.State.SelectModel) onSelectModel(it)
    }
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AvailableModelsAdapter

    /**
     * A single instance is shared by every row that shows detected readers; it stays null when
     * creation fails.
     */
    private var detectedReadersDrawable: AnimatedVectorDrawableCompat? = null

    private lateinit var toolbar: Toolbar
    /**
     * Called only after the buy URL was handed to an activity; see onBuyReaderClick.
     */
    private var reportClickedBuyReader: () -> Unit = {
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ClickedBuyReader
        )
    }

    private fun onBuyReaderClick() {
        try {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    InternalDependencyHolder.instance.translations.translate(
                        Translations.LocaleSource.Account,
                        R.string.url_buy_card_reader
                    )
                )
            )
        )
        } catch (e: ActivityNotFoundException) {
            // If no app can handle the URL, the click is dropped without feedback and no analytics
            // event is sent.
            return
        }
        reportClickedBuyReader()
    }

    private fun onReaderInfoClick(readerModel: ReaderModel) {
        viewModel.intent(ReadersSettingsViewModel.ViewIntent.SelectModel(readerModel))
    }

    /**
     * Each SelectModel state rebuilds every row, so the whole adapter is invalidated; posting to
     * the list delays resuming the transition postponed in onViewCreated until after this update.
     */
    private fun onSelectModel(state: ReadersSettingsViewModel.State.SelectModel) {
        adapter.readersInfo = state.availableModels.map { item -> item.toReaderInfo() }
        adapter.notifyDataSetChanged()
        recyclerView.post { startPostponedEnterTransition() }
    }

    /**
     * Only powered-on detected devices count. Three detected with two powered on gives "2 " plus
     * the plural text for 2 and the shared bullet; none powered on gives null for both. The
     * connection type is always the Bluetooth string.
     */
    private fun AvailableModel.toReaderInfo(): AvailableModelsAdapter.ReaderInfo {
        val readerResources = readerModel.toReaderResources(ReaderColor.Unknown)
        val poweredOnDevices = detected.filter { it.isPowerOn }
        return AvailableModelsAdapter.ReaderInfo(
            readerModel = readerModel,
            onClick = ::onReaderInfoClick,
            readerImage = readerResources.image,
            readerModelName = readerResources.textModelName,
            connectionTypeName = R.string.card_reader_connection_type_bt,
            detectedReaders = poweredOnDevices.takeIf { it.isNotEmpty() }?.let {
                "${it.size} ${resources.getQuantityString(
                    R.plurals.pairing_select_reader_detected,
                    it.size
                )}"
            },
            detectedReadersDrawable = poweredOnDevices
                .takeIf { it.isNotEmpty() }?.let { detectedReadersDrawable }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.pairing_fragment_available_models, container, false)

    /**
     * Stops the shared drawable and drops the callback registered in onViewCreated, which holds
     * the RecyclerView, so it no longer refers to the destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        detectedReadersDrawable?.clearAnimationCallbacks()
        detectedReadersDrawable?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Wait for models to be set and loaded
        postponeEnterTransition(1, TimeUnit.SECONDS)

        // If no SelectModel state arrives within the one-second timeout above, the transition
        // starts anyway.
        recyclerView = view.findViewById(R.id.pairing_available_models_list)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        adapter = AvailableModelsAdapter(
            inflater = layoutInflater,
            onBuyReaderClick = ::onBuyReaderClick
        )
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        // This must be set before the first SelectModel state is observed below, because
        // toReaderInfo reads this field when it builds rows.
        detectedReadersDrawable = AnimatedVectorDrawableCompat
            .create(view.context, R.drawable.pairing_reader_detected_bullet)
            ?.apply {
                registerAnimationCallback(AnimatableRestarter(recyclerView, this))
            }

        recyclerView.adapter = adapter

        // Tied to the view lifecycle, so updates stop at onDestroyView and resume for a recreated
        // view; it comes last because onSelectModel uses the adapter and drawable.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    companion object {
        fun newInstance(): Fragment = AvailableModelsFragment()
    }
}
