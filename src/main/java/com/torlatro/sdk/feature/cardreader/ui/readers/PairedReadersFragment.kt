/*
 * Shows the paired card readers screen. It watches the Readers state of the activity-scoped view
 * model, turns each reader's state into a ReaderInfo row and pushes the rows into
 * PairedReadersAdapter. The state is re-emitted whenever a connected multi-transport reader
 * reports its active transport, and onReaders redraws, reports the first viewed list and speaks
 * each reader only when the computed rows differ from the last ones. When the state carries
 * direct-pair data, a non-cancelable dialog offers to forget the first listed reader, and its
 * answer becomes view-model intents and analytics events.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.ui.components.modal.OttoDialogComponent
import com.torlatro.sdk.commons.state.asFlow
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.ViewIntent.ForgetReader
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.ViewIntent.ResetDirectPair
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState.Connected
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState.Disconnected
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState.Sleeping
import com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState.Charging
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState.NotCharging
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState.Unknown
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairType
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter.Event
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter.Event.ClickedConnectNewReader
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter.Event.ClickedKeepCurrentReader
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter.Event.ViewedReaderAlreadyConnected
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter.Event.ViewedReaderList
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.asFlow as asFlowCollection

internal class PairedReadersFragment : Fragment() {

    companion object {

        private const val FORGET_READER_DIALOG_REQUEST_KEY = "ForgetReaderDialog:REQUEST_KEY"
        private const val FORGET_READER_DIALOG_TAG = "ForgetReaderDialog:TAG"

        fun newInstance(): Fragment = PairedReadersFragment()

    }

    /**
     * Scoped to the activity, so this fragment shares the view model instance and its state with
     * the activity that hosts it.
     */
    private val viewModel: CardReadersViewModel by activityViewModels()

    private lateinit var recyclerView: RecyclerView
    private lateinit var toolbar: Toolbar

    private lateinit var adapter: PairedReadersAdapter

    private var accessibilityManager: AccessibilityManager? = null

    /**
     * Holds the rows last rendered. onReaders compares against it to avoid redundant redraws and
     * repeated announcements, and onViewCreated resets it so a recreated view always renders.
     */
    private var readerInfos: List<PairedReadersAdapter.ReaderInfo> = emptyList()
    /**
     * A single animated drawable shared by every row that shows an update. It is created lazily on
     * first need, and create may return null, in which case those rows show no update icon.
     */
    private val updateInProgressDrawable = lazy {
        AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.pairing_update_in_progress_bullet)
    }

    /**
     * Sets itself to null after its first call, so ViewedReaderList is reported once per fragment
     * instance; it is not reset when the view is recreated.
     */
    private var reportViewedReaderList: ((List<CardReaderState>) -> Unit)? = { readers ->
        report(ViewedReaderList(readers))
        reportViewedReaderList = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.pairing_fragment_paired_readers, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Checking isInitialized avoids creating the drawable only to stop it.
        if (updateInProgressDrawable.isInitialized()) {
            updateInProgressDrawable.value?.stop()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The transition waits at most one second; onReaders releases it once rows are posted, and
        // the timeout covers the case where no Readers state arrives.
        postponeEnterTransition(1L, TimeUnit.SECONDS)
        recyclerView = view.findViewById(R.id.pairing_paired_reader_list)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        // If the service is missing or of another type this is null, and announceText then does
        // nothing.
        accessibilityManager = requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        // Reset so that the first announcement after each view creation is skipped again.
        shouldSpeech = false
        readerInfos = emptyList()

        adapter = PairedReadersAdapter(layoutInflater, this::onSelectReader)
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        listenReaders()
    }

    private var shouldSpeech = false

    /**
     * Joins the model name, the name without its prefix, the connection status and the battery
     * description with ", ". listOfNotNull drops a null battery description, so a reader that is
     * not connected yields three parts.
     */
    private fun announceState(readerInfo: PairedReadersAdapter.ReaderInfo) {
        readerInfo.let {
            val announcements = listOfNotNull(
                getString(it.readerModelName),
                it.readerName.removePrefix("zalsaVel "),
                getString(it.connectionStateDescription),
                it.batteryStateContentDescription
            )
            // onReaders calls this once per reader, so when accessibility is on, the first reader
            // of the first changed list after view creation is the one left unspoken.
            announceText(announcements.joinToString(", "))
        }
    }

    /**
     * Null text does nothing. When accessibility is off, nothing is sent and shouldSpeech stays
     * false, so the skip happens on the first call made while it is enabled.
     */
    private fun announceText(text: String?) {
        text?.let {
            if (accessibilityManager?.isEnabled == true) {
                // The first announcement after the view is created is skipped
                if (shouldSpeech) {
                    val event = AccessibilityEvent.obtain().apply {
                        eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
                        this.text.add(it)
                    }
                    accessibilityManager?.sendAccessibilityEvent(event)
                } else {
                    shouldSpeech = true
                }
            }
        }
    }

    /**
     * Puts the level in place of the "%@" placeholder and then appends the not-charging text;
     * level 42 gives the percentage string with 42, then ", ", then that text.
     */
    private fun getBatteryLevelContentDescription(
        batteryState: NotCharging
    ): String = getString(R.string.speech_battery_status_percentage)
        .replace("%@", "${batteryState.level}") + ", " + getString(R.string.speech_battery_status_not_charging)

    /**
     * Selection is handed to the view model as an intent, keyed by the row's tag.
     */
    private fun onSelectReader(readerTag: String) {
        viewModel.intent(ViewIntent.SelectReader(readerTag))
    }

    @DrawableRes
    private fun getConnectionTypeIcon(state: CardReaderState): Int? {
        return when (state) {
            is Connected -> {
                when (val reader = state.reader) {
                    is MultiTransportReader -> {
                        when (reader.activeTransportType.value) {
                            null -> R.drawable.pairing_connection_type_bluetooth
                            TransportType.Bluetooth -> R.drawable.pairing_connection_type_bluetooth
                            TransportType.Usb,
                            TransportType.Dock,
                            -> R.drawable.pairing_connection_type_usb
                        }
                    }
                    else -> R.drawable.pairing_connection_type_bluetooth
                }
            }
            is Sleeping -> R.drawable.pairing_connection_type_bluetooth
            is Disconnected -> null
        }
    }

    private fun listenReaders() {
        // transformLatest cancels the previous inner flow when a new Readers state arrives. Inside
        // it, each reader becomes its own flow, and all of them emit the whole Readers state:
        // readers that are not multi-transport emit it once, and a connected multi-transport
        // reader emits it again each time its activeTransportType flow emits. So onReaders can
        // receive the same state several times, and its equality check absorbs the repeats.
        viewModel.state.asFlow()
            .filterIsInstance<State.Readers>()
            .transformLatest {
                fun pairedReaders() = it.readers
                    .asFlowCollection()
                    .flatMapMerge { state ->
                        (state as? Connected)
                            ?.reader
                            ?.let { it as? MultiTransportReader }
                            ?.activeTransportType
                            ?.map { _ -> it }
                            ?: flowOf(it)
                    }
                emitAll(pairedReaders())
            }
            .onEach {
                onReaders(it)
            }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * sortedBy is stable, so the later sort by name is the main order, and the model rank only
     * orders readers whose names are equal; two readers both named A put DatecsV3 before DatecsV1.
     */
    private fun onReaders(readers: State.Readers) {
        val readersInfo =
            readers.readers.asSequence().sortedBy { state ->
                when (state.info.model) {
                    ReaderModel.DatecsV3 -> 0
                    ReaderModel.DatecsV2 -> 1
                    ReaderModel.DatecsV1 -> 2
                    // This model must never reach the paired list; error throws
                    // IllegalStateException if it does.
                    ReaderModel.DatecsTouchV1 -> error("Should not appear in paired list")
                }
            }.sortedBy {
                it.info.name
            }.map {
                toReaderInfo(it)
            }.toList()
        // Rows are compared by data-class equality. Every updating row holds the same shared
        // drawable instance, so unchanged states compare equal.
        if (readerInfos != readersInfo) {
            readerInfos = readersInfo
            adapter.readersInfo = readersInfo
            adapter.notifyDataSetChanged()
            // Posting lets the RecyclerView lay out the new rows before the postponed transition
            // starts.
            recyclerView.post { startPostponedEnterTransition() }
            reportViewedReaderList?.invoke(readers.readers)
            readerInfos.forEach(::announceState)
        }
        // Runs on every emission, even when the rows are unchanged. Only the first row after
        // sorting is checked, and an empty list shows nothing. The dialog appears unless the pair
        // is USB and its code equals that reader's full, untrimmed name.
        readers.directPair?.also { directPair ->
            readersInfo.firstOrNull()?.let { reader ->
                if (directPair.type != DirectPairType.USB || directPair.code != reader.readerName) {
                    showForgetReaderDialog(reader.tag, directPair.code, directPair)
                }
            }
        }
    }

    private fun report(event: Event) =
        InternalDependencyHolder.instance
            .analyticsReporter
            .report(event)

    /**
     * Registers a one-shot listener tied to this fragment's lifecycle that captures the reader to
     * forget and the pair data. It removes itself after any result, including one with a missing
     * or unrecognized button key.
     */
    private fun setFragmentResultListener(forgetReaderTag: String, directPair: DirectPairData) {
        childFragmentManager.setFragmentResultListener(
            FORGET_READER_DIALOG_REQUEST_KEY,
            this
        ) { _, bundle: Bundle ->
            bundle.getString("BUNDLE_KEY_CTA_CLICKED")?.also {
                // The primary button forgets the old reader so the new one can connect, and the
                // secondary button keeps it and clears the pending direct pair.
                when (it) {
                    "BUNDLE_KEY_RESULT_PRIMARY_CTA_CLICKED" -> {
                        report(ClickedConnectNewReader(directPair))
                        viewModel.intent(ForgetReader(forgetReaderTag))
                    }
                    "BUNDLE_KEY_RESULT_SECONDARY_CTA_CLICKED" -> {
                        report(ClickedKeepCurrentReader(directPair))
                        viewModel.intent(ResetDirectPair)
                    }
                }
            }
            childFragmentManager.clearFragmentResultListener(FORGET_READER_DIALOG_REQUEST_KEY)
        }
    }

    private fun showForgetReaderDialog(forgetReaderTag: String, newReaderCode: String, directPair: DirectPairData) {
        // A dialog already showing means an earlier emission opened it, so repeated states neither
        // stack dialogs nor report the view again.
        if (childFragmentManager.findFragmentByTag(FORGET_READER_DIALOG_TAG) != null) {
            return
        }
        // The listener is registered before the dialog is shown, so its result cannot arrive with
        // nothing listening for it.
        setFragmentResultListener(forgetReaderTag, directPair)
        OttoDialogComponent
            .Builder(requireContext())
            .setDialogFragmentRequestKey(FORGET_READER_DIALOG_REQUEST_KEY)
            .setTitleText(R.string.qr_pairing_forget_old_reader_title)
            .setMessageText(R.string.qr_pairing_forget_old_reader_desc)
            .setPrimaryBtn(
                getString(R.string.qr_pairing_connect_new_reader_button, newReaderCode)
            )
            .setSecondaryBtn(R.string.qr_pairing_keep_current_reader_button)
            .setCancelable(false)
            .build()
            .show(childFragmentManager, FORGET_READER_DIALOG_TAG)
        // Committing the show right away makes findFragmentByTag see the dialog on the very next
        // emission.
        childFragmentManager.executePendingTransactions()
        report(ViewedReaderAlreadyConnected(directPair))
    }

    /**
     * Connected readers use the default text color and sleeping or disconnected ones the secondary
     * color; the status text follows the same three states. Battery and connection icons come from
     * the helpers below, and battery text exists only for connected readers with Charging or
     * NotCharging.
     */
    private fun toReaderInfo(state: CardReaderState) =
        state.info.model.toReaderResources(state.info.color).let { resources ->
            PairedReadersAdapter.ReaderInfo(
                state.tag,
                state.info.name,
                resources.image,
                resources.textModelName,
                when (state) {
                    is Disconnected,
                    is Sleeping,
                    -> ContextCompat.getColor(requireContext(), R.color.textSecondary)
                    is Connected -> ContextCompat.getColor(requireContext(), R.color.textDefault)
                },
                when (state) {
                    is Disconnected -> R.string.pairing_reader_status_disconnected
                    is Sleeping -> R.string.pairing_reader_status_sleeping
                    is Connected -> R.string.pairing_reader_status_connected
                },
                getConnectionTypeIcon(state),
                batteryLevelIcons(state),
                when (state) {
                    is Connected -> when {
                        // The shared update animation shows while the reader is configuring, or
                        // when its update is in progress, failed or rebooting; Unknown and
                        // UpToDate show nothing.
                        state.configuring -> updateInProgressDrawable.value
                        else -> when (val updateState = state.updateState) {
                            is ReaderSoftwareUpdateState.Unknown,
                            is ReaderSoftwareUpdateState.UpToDate,
                            -> null
                            is ReaderSoftwareUpdateState.InProgress,
                            is ReaderSoftwareUpdateState.Failed,
                            is ReaderSoftwareUpdateState.Rebooting,
                            -> updateInProgressDrawable.value
                        }
                    }
                    else -> null
                },
                batteryStateContentDescription = when (state) {
                    is Connected -> when (val batteryState = state.batteryState) {
                        is Charging -> getString(R.string.speech_battery_status_charging)
                        is NotCharging -> getBatteryLevelContentDescription(batteryState)
                        is Unknown, null -> null
                    }
                    else -> null
                },
            )
        }

    @DrawableRes
    private fun batteryLevelIcons(state: CardReaderState): Int? =
        when (state) {
            is Connected -> when (val batteryState = state.batteryState) {
                is Charging -> R.drawable.pairing_battery_charging
                is NotCharging -> when {
                    // Each bound is exclusive: 86 gives three bars, 85 and 26 give two, 25 and 11
                    // give one bar, 10 down to 1 give critical, and 0 or below gives empty.
                    batteryState.level > 85 -> R.drawable.pairing_battery_three_bars
                    batteryState.level > 25 -> R.drawable.pairing_battery_two_bars
                    batteryState.level > 10 -> R.drawable.pairing_battery_one_bar
                    batteryState.level > 0 -> R.drawable.pairing_battery_critical
                    else -> R.drawable.pairing_battery_empty
                }
                is Unknown, null -> null
            }
            is CardReaderState.Sleeping,
            is CardReaderState.Disconnected,
            -> null
        }

}

private const val VIEW_TYPE_HEADER = 0
private const val VIEW_TYPE_READER = 1
private const val ZALSAVEL_NAME_PREFIX = "zalsaVel"
