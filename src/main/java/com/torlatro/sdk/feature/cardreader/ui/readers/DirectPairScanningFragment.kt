/*
 * Shows the screen for pairing one card reader directly by its code. It watches the view model
 * shared with the activity, and on a DirectPairScanning state it fills the toolbar, image and
 * subtitle from the reader's model and color. It then looks for a scanned device whose code
 * matches. A powered-on match sends a BondDevice intent, while a powered-off match shows a hint
 * and reports an analytics event. Separately, a coroutine tied to the view lifecycle sends
 * DirectPairFailed after the timeout, whatever states arrive in between.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Timeout in seconds; it is turned into milliseconds before the delay, so 30 becomes 30000 ms.
 */
private const val TIMEOUT_DIRECT_PAIR_SCANNING = 30L

internal class DirectPairScanningFragment : Fragment(), TransitionController {
    /**
     * Scoped to the hosting activity, so this screen reads and sends to the same view model
     * instance as the activity's other screens.
     */
    private val viewModel: CardReadersViewModel by activityViewModels()

    private lateinit var toolbar: Toolbar
    private lateinit var readerImage: ImageView
    private lateinit var subTitle: TextView
    private lateinit var powerOnText: TextView

    /**
     * Starts empty and nothing here adds tags.
     */
    override val sharedElementTags = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.pairing_fragment_direct_pair_scanning, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        readerImage = view.findViewById(R.id.direct_pair_reader_image)
        subTitle =
            view.findViewById(R.id.direct_pair_scanning_sub_title)
        powerOnText = view.findViewById(R.id.direct_pair_not_power_on)

        // Registered only after all lateinit views are bound, because the observer writes to them;
        // tied to viewLifecycleOwner so updates stop with the view.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)

        // Reports a failed direct pair once the scanning timeout has passed
        viewLifecycleOwner.lifecycleScope.launch {
            // The delay is cancelled only when the view's lifecycle scope ends, not when bonding
            // starts or the state changes.
            delay(TimeUnit.SECONDS.toMillis(TIMEOUT_DIRECT_PAIR_SCANNING))
            viewModel.intent(ViewIntent.DirectPairFailed)
        }
    }

    /**
     * Every state other than DirectPairScanning is ignored, so the views keep their last content.
     */
    private val observer = Observer<State> { state ->
        if (state is State.DirectPairScanning) {
            onScanning(state)
        }
    }

    private fun onScanning(state: State.DirectPairScanning) {
        // Model and reader color together pick the title text and image resource.
        val readerResources = state.model.toReaderResources(state.directPair.readerColor)

        toolbar.setTitle(readerResources.textModelName)
        readerImage.setImageResource(readerResources.image)
        subTitle.text = state.directPair.code

        // The first device with the same code wins; with no match yet, only the header is updated
        // and the next emitted state is awaited.
        val device = state.devices.find {
            it.code == state.directPair.code
        } ?: return

        // Runs on every matching emission, so repeated states send BondDevice or the powered-off
        // event again.
        if (device.isPowerOn) {
            // INVISIBLE keeps the hint's layout space, so the screen does not shift when it
            // toggles.
            powerOnText.visibility = View.INVISIBLE
            viewModel.intent(ViewIntent.BondDevice(device.address))
        } else {
            powerOnText.visibility = View.VISIBLE
            report(
                InternalAnalyticsReporter.Event.ViewedDirectPairPoweredOff(
                    state.directPair
                )
            )
        }
    }

    private fun report(event: InternalAnalyticsReporter.Event) {
        InternalDependencyHolder.instance.analyticsReporter.report(
            event
        )
    }

    companion object {
        /**
         * Takes no arguments because all data comes from the shared view model.
         */
        fun newInstance(): Fragment = DirectPairScanningFragment()
    }
}
