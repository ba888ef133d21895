/*
 * Shows the outcome of a failed direct pairing. It waits for the shared view model's state to
 * become DirectPairFailed, then sets the toolbar to the reader's model name, shows a failure cross
 * and title, and announces that title through accessibility. After that it starts the postponed
 * enter transition and schedules a return to the previous screen after a delay read from
 * resources. The views are bound in onViewCreated before the observer is registered, so the
 * failure handler can rely on the lateinit view fields.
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
import androidx.transition.TransitionInflater
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * A fragment to communicate the status of a direct pairing attempt
 * from the [ReadersSettingsViewModel.State.DirectPairFailed] state.
 *
 * @see [com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State.DirectPairFailed]
 */
class DirectPairStatusFragment : androidx.fragment.app.Fragment() {

    /**
     * Scoped to the activity, so this fragment observes the same view model instance as other
     * fragments hosted by that activity.
     */
    private val viewModel: CardReadersViewModel by activityViewModels()

    private lateinit var titleText: TextView
    private lateinit var statusImage: ImageView
    private lateinit var toolbar: Toolbar

    /**
     * Only DirectPairFailed changes the UI; every other state is ignored, so the inflated layout
     * stays unchanged until a failure arrives.
     */
    private val observer: Observer<ReadersSettingsViewModel.State> =
        Observer { state: ReadersSettingsViewModel.State ->
            when (state) {
                is ReadersSettingsViewModel.State.DirectPairFailed -> onDirectPairFailed(state)
                else -> Unit
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the transition is already in place when the fragment's view is first
        // added.
        enterTransition =
            TransitionInflater.from(requireContext())
                .inflateTransition(R.transition.pairing_bonding_status_enter_animation)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.pairing_fragment_bonding_status, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Holds back the enter animation until the failure content is filled in; if no
        // DirectPairFailed state arrives within one second, the fragment starts the transition
        // anyway.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        titleText = view.findViewById(R.id.pairing_bonding_status_title)
        statusImage = view.findViewById(R.id.pairing_bonding_status_image)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        // Registered only after all three views are assigned, because the observer may run the
        // failure handler right away; tying it to viewLifecycleOwner stops delivery once the view
        // is destroyed.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    private fun onDirectPairFailed(state: ReadersSettingsViewModel.State.DirectPairFailed) {
        val title = R.string.pairing_bonding_failed_connection_problem
        getAccessibilityManager(requireContext()).announceText(getString(title))
        // Only the model name is read from the result, so the reader colour is passed as Unknown.
        val readerResources = state.directPair.model.toReaderResources(ReaderColor.Unknown)
        toolbar.setTitle(readerResources.textModelName)
        statusImage.setImageResource(R.drawable.pairing_bonding_failed_cross)
        titleText.setText(title)
        // Posted to the title view's queue so the transition starts after the title and image set
        // above have been applied.
        titleText.post {
            startPostponedEnterTransition()
        }
        // Runs in the view's lifecycle scope, so the pending back navigation is cancelled if the
        // view is destroyed first; each DirectPairFailed emission starts its own timer, and the
        // resource integer is used as milliseconds.
        viewLifecycleOwner.lifecycleScope.launch {
            @Suppress("MagicNumber") delay(
                resources
                    .getInteger(R.integer.pairing_bonding_status_timeout_duration)
                    .toLong()
            )
            (activity)?.onBackPressed()
        }
    }

    companion object {

        fun newInstance(): Fragment = DirectPairStatusFragment()
    }
}
