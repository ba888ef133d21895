/*
 * Shows the details of one card reader, taken from the activity's shared view model. onViewCreated
 * sets up the toolbar and list, then observes the state; each ReaderSelected state rebuilds the
 * list. The list is a header chosen by connection and software update state, followed by fixed
 * detail rows. The adapter's forget callback opens a confirmation dialog that sends a ForgetReader
 * intent. Analytics record the details view at most once per fragment instance, and record every
 * time the forget popup is shown or confirmed.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.isP2peEligible
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

class ReaderInfoFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments because the reader to show comes from the shared view model's state,
         * not from fragment arguments.
         */
        fun newInstance(): Fragment = ReaderInfoFragment()
    }

    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    /**
     * Scoped to the activity, so this fragment sees the same instance, and the same selected
     * reader, as other fragments in that activity.
     */
    private val viewModel by activityViewModels<CardReadersViewModel>()
    private lateinit var adapter: ReaderInfoAdapter
    /**
     * Kept so onDestroyView can dismiss a dialog that is still open when the view goes away.
     */
    private var forgetDialog: AlertDialog? = null

    /**
     * Held as a Lazy object rather than by delegation so onDestroyView can check isInitialized.
     * The first read creates the animated drawable and starts it, and create may return null.
     */
    private val updateInProgressDrawable = lazy {
        val drawable = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.pairing_update_in_progress_bullet)
        drawable?.start()
        drawable
    }

    // Reported only once per fragment instance
    private var reportViewedReaderDetails: ((CardReaderState) -> Unit)? = { readerState ->
        InternalDependencyHolder.instance.analyticsReporter.report(InternalAnalyticsReporter.Event.ViewedReaderDetails(readerState))
        reportViewedReaderDetails = null
    }

    /**
     * Unlike the details event, this one is reported every time the dialog is shown.
     */
    private val reportViewedForgetPopup: (CardReaderState) -> Unit = { readerState ->
        InternalDependencyHolder.instance.analyticsReporter.report(InternalAnalyticsReporter.Event.ViewedForgetPopup(readerState))
    }

    /**
     * Called from the dialog's OK handler after the forget intent is sent and the dialog
     * dismissed.
     */
    private val reportClickedForgetPopup: (CardReaderState) -> Unit = { readerState ->
        InternalDependencyHolder.instance.analyticsReporter.report(InternalAnalyticsReporter.Event.ClickedForgetReader(readerState))
    }

    /**
     * Picks the P2PE compliance text for readers that pass isP2peEligible, and the DSS text for
     * all others.
     */
    private fun getComplianceText(info: CardReaderInfo): String {
        return getString(when {
            info.isP2peEligible() -> R.string.pairing_reader_info_compliance_p2pe
            else -> R.string.pairing_reader_info_compliance_dss
        })

    }

    /**
     * The message's "%@" placeholder is swapped for the reader's name by plain string replacement,
     * not format arguments. Cancel only dismisses, sending no intent and reporting nothing.
     */
    private fun onForgetReader(reader: CardReaderState) {
        val dialog = AlertDialog.Builder(requireActivity(), R.style.ZalsaVel_Theme_Dialog)
            .setTitle(getString(R.string.pairing_reader_info_forget_reader_dialog_title))
            .setMessage(getString(R.string.pairing_reader_info_forget_reader_dialog_message).replace("%@", reader.info.name))
            .setPositiveButton(getString(android.R.string.ok)) { dialog, _ ->
                viewModel.intent(ReadersSettingsViewModel.ViewIntent.ForgetReader(reader.tag))
                dialog.dismiss()
                reportClickedForgetPopup(reader)
            }
            .setNegativeButton(getString(android.R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
        dialog.show()
        reportViewedForgetPopup(reader)

        forgetDialog = dialog

    }

    /**
     * Rebuilds the whole item list from scratch on each ReaderSelected emission, so no state from
     * an earlier reader carries over.
     */
    private fun onReaderSelected(state: ReadersSettingsViewModel.State.ReaderSelected) {

        val items = mutableListOf<ReaderInfoAdapter.ItemType>()

        val reader = state.reader

        // Integrated readers get no forget button, because this flag feeds showForgetReaderButton.
        val showedCapabilities = !reader.info.capabilities.isIntegratedReader
        // The model and color select the image and model-name text used by the header and the
        // first detail row.
        val readerResources = reader.info.model.toReaderResources(reader.info.color)
        // Strips the "zalsaVel " prefix anywhere in the combined text, so "<title> zalsaVel X"
        // becomes "<title> X".
        val readerName = (getString(R.string.pairing_paired_readers_title) + " ${state.reader.info.name}").removePrefix("zalsaVel ").replace("zalsaVel ","")

        // DatecsTouchV1 always shows a fixed string, ignoring the paired-readers title and the
        // device name.
        val name = when {
            reader.info.model == ReaderModel.DatecsTouchV1 -> getString(R.string.card_reader_datecs_touch_V1)
            else -> readerName
        }

        // Only connected readers carry an update state; any other state falls to the else branch
        // with connected = false.
        if (reader is CardReaderState.Connected) {

            // Unknown adds no header, so the list starts directly at the model-name row.
            when (val update = reader.updateState) {
                is ReaderSoftwareUpdateState.Unknown -> { }

                is ReaderSoftwareUpdateState.InProgress -> {

                    // Progress is rounded up, so 42.1 becomes 43 and "%@" is replaced with "43%".
                    // The same rounded value is passed as the numeric progress.
                    val readerInfoForceUpdateText =
                        getString(R.string.pairing_reader_info_update_update_in_progress)
                            .replace("%@", "${ceil(update.progress).toInt()}%")

                    items.add(
                        ReaderInfoAdapter.ItemType.Updating(
                            ceil(update.progress).toInt(),
                            readerInfoForceUpdateText,
                            R.color.progressIndicator,
                            readerResources.image,
                            R.string.pairing_reader_info_update_update_in_progress_description,
                            name,
                            showedCapabilities,
                            reader
                        )
                    )
                }

                is ReaderSoftwareUpdateState.Failed -> {
                    // A failed update still shows the in-progress header, but with progress 0, the
                    // text "0%" and the backgroundGroupedSecondary color instead of
                    // progressIndicator.
                    items.add(
                        ReaderInfoAdapter.ItemType.Updating(
                            0,
                            getString(R.string.pairing_reader_info_update_update_in_progress).replace("%@", "0%"),
                            R.color.backgroundGroupedSecondary,
                            readerResources.image,
                            R.string.pairing_reader_info_update_update_in_progress_description,
                            name,
                            showedCapabilities,
                            reader
                        )
                    )
                }
                is ReaderSoftwareUpdateState.Rebooting -> {
                    // Rebooting passes -1 instead of a percentage, shows the restarting text and
                    // has no description resource.
                    items.add(
                        ReaderInfoAdapter.ItemType.Updating(
                            -1,
                            getString(R.string.pairing_reader_info_update_update_restarting),
                            R.color.progressIndicator,
                            readerResources.image,
                            null,
                            name,
                            showedCapabilities,
                            reader
                        )
                    )
                }
                is ReaderSoftwareUpdateState.UpToDate -> {
                    // UpToDate is the only connected case that shows the normal info header.
                    items.add(ReaderInfoAdapter.ItemType.InfoPresentation(readerImage = readerResources.image, readerName = name, showForgetReaderButton = showedCapabilities, reader = reader, connected = true))
                }
            }
        } else {
            items.add(ReaderInfoAdapter.ItemType.InfoPresentation(readerImage = readerResources.image, readerName = name, showForgetReaderButton = showedCapabilities, reader = reader, connected = false))
        }

        // Detail rows follow the header in a fixed order: model, serial, software version,
        // firmware version, optional Bluetooth version, then compliance.
        items.add(
            ReaderInfoAdapter.ItemType.DetailText(
                R.string.pairing_reader_info_model_name,
                getString(readerResources.textModelName)
            )
        )
        items.add(ReaderInfoAdapter.ItemType.DetailText(R.string.pairing_reader_info_serial_number, reader.info.serial))
        items.add(
            ReaderInfoAdapter.ItemType.DetailText(
                R.string.pairing_reader_info_software_version,
                reader.info.software.softwareVersionName
            )
        )
        items.add(
            ReaderInfoAdapter.ItemType.DetailText(
                R.string.pairing_reader_info_firmware_version,
                reader.info.software.firmwareVersion
            )
        )
        // The Bluetooth row is added only when the version is non-null, so the list has one fewer
        // row otherwise.
        reader.info.software.bluetoothVersion?.let { bluetoothVersion ->
            items.add(
                ReaderInfoAdapter.ItemType.DetailText(
                    R.string.pairing_reader_info_bluetooth_version,
                    bluetoothVersion
                )
            )
        }
        items.add(
            ReaderInfoAdapter.ItemType.DetailText(
                R.string.pairing_reader_info_compliance,
                getComplianceText(reader.info)
            )
        )

        // The list is replaced wholesale and every row is rebound, since there is no diffing
        // between old and new items.
        adapter.items = items
        adapter.notifyDataSetChanged()
        // Only a leading "zalsaVel " is removed here, unlike the header title.
        toolbar.title = state.reader.info.name.removePrefix("zalsaVel ")
        // Copies the title into the content description so accessibility services read the same
        // text.
        toolbar.contentDescription = toolbar.title.toString()
        // Posting delays the start of the enter transition until after the list's pending layout.
        // The one-second timeout set in onViewCreated covers the case where no state ever arrives.
        recyclerView.post {
            startPostponedEnterTransition()
        }
        // After the first call the lambda sets itself to null, so later calls do nothing.
        reportViewedReaderDetails?.invoke(state.reader)
    }

    /**
     * States other than ReaderSelected are ignored, and the screen keeps showing its last content.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> {
        (it as? ReadersSettingsViewModel.State.ReaderSelected)?.let { onReaderSelected(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.pairing_fragment_reader_info, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The isInitialized check keeps teardown from creating and starting the drawable just to
        // stop it.
        if (updateInProgressDrawable.isInitialized()) {
            updateInProgressDrawable.value?.stop()
        }
        // Dismissing here keeps the dialog from outliving the view whose view model call it would
        // trigger.
        forgetDialog?.dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The transition waits for the first list render, or at most one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        recyclerView = view.findViewById(R.id.pairing_reader_info_list)
        // The adapter passes back the reader state for the row whose forget button was pressed.
        adapter = ReaderInfoAdapter(layoutInflater) { onForgetReader(it) }
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        // Observing must come last, because onReaderSelected touches toolbar, adapter and
        // recyclerView. Using viewLifecycleOwner stops delivery when the view is destroyed and
        // starts it again for a recreated view.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }
}

/**
 * These are the view-type ids for the three item kinds built above: DetailText, InfoPresentation
 * and Updating. Each needs a distinct value.
 */
internal const val VIEW_TYPE_DETAIL_TEXT = 0
internal const val VIEW_TYPE_INFO_PRESENTATION = 1
internal const val VIEW_TYPE_UPDATING = 2
private const val ZALSAVEL_NAME_PREFIX = "zalsaVel"
