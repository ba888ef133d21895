/*
 * Drives the card reader pairing screen from the shared view model's bonding states, switching
 * between three view groups with animated transitions. onCreate inflates the inner transitions,
 * and onViewCreated postpones the enter transition, binds views, hides every group and starts
 * observing state. Each state handler runs its group transition at once. If a shared-element enter
 * transition is still playing, the handler stores the transition in postponedTransition, and the
 * listener runs it when that enter transition ends or is cancelled. Every handler also names the
 * reader image and background by device address, then starts the postponed enter transition.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.accessibilityManager
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit

class BondingFragment : Fragment(), TransitionController {

    /**
     * Scoped to the activity, so this fragment reads the same state as other fragments of that
     * activity.
     */
    private val viewModel by activityViewModels<CardReadersViewModel>()

    /**
     * Filled by prepareSharedElementTransition with the transition names in use; being a set,
     * repeated states for one reader add no duplicates.
     */
    override val sharedElementTags: MutableSet<String> = mutableSetOf()

    /**
     * Set to true only in onSetupEnterTransition once a shared enter transition is installed, and
     * cleared by the listener when that transition finishes.
     */
    private var isTransitionPostponed: Boolean = false

    /**
     * Holds one pending transition: a later state arriving during the enter transition replaces an
     * earlier one, so only the latest state's animation runs.
     */
    private var postponedTransition: (() -> Unit)? = null

    private lateinit var contentRoot: ConstraintLayout

    private lateinit var connectingTransition: Transition
    private lateinit var finalizingTransition: Transition
    private lateinit var finalizingReverseTransition: Transition
    private lateinit var stopAdvertiseTransition: Transition

    private lateinit var readerImage: ImageView
    private lateinit var connectingGroup: Group
    private lateinit var finalizingGroup: Group
    private lateinit var stopAdvertiseGroup: Group
    private lateinit var doneButton: Button

    private lateinit var animatedBackground: View
    private lateinit var toolbar: Toolbar

    /**
     * Both the end and cancel callbacks run the deferred work, so a state that arrived
     * mid-transition is applied either way.
     */
    private val postponedTransitionListener = object : TransitionListenerAdapter() {

        override fun onTransitionCancel(transition: Transition) {
            super.onTransitionCancel(transition)
            performPostponedTransition()
        }

        override fun onTransitionEnd(transition: Transition) {
            super.onTransitionEnd(transition)
            performPostponedTransition()
        }

        private fun performPostponedTransition() {
            // The animated background is only needed while the shared element is moving, so it is
            // hidden before the inner animation starts.
            animatedBackground.visibility = View.INVISIBLE
            postponedTransition?.invoke()
            // Cleared before the flag is reset so the same deferred transition cannot run twice.
            postponedTransition = null
            isTransitionPostponed = false
        }
    }

    private fun onAdvertisingStopNeeded(state: ReadersSettingsViewModel.State.AdvertisingStopNeeded) {
        if (isTransitionPostponed) {
            postponedTransition = ::performAdvertisingStopNeededTransition
        } else {
            performAdvertisingStopNeededTransition()
        }
        // Called whether or not the group transition was deferred, because it is what starts the
        // postponed enter transition.
        prepareSharedElementTransition(state.device.address, state.model, state.device.color)
    }

    private fun onBonding(state: ReadersSettingsViewModel.State.Bonding) {
        if (isTransitionPostponed) {
            postponedTransition = ::performBondingTransition
        } else {
            performBondingTransition()
        }
        prepareSharedElementTransition(state.device.address, state.model, state.device.color)
    }

    private fun onFinalizingBonding(state: ReadersSettingsViewModel.State.FinalizingBonding) {
        if (isTransitionPostponed) {
            // A deferred finalizing step uses the reverse animation; an immediate one uses the
            // forward animation.
            postponedTransition = { performFinalizingBondingTransition(true) }
        } else {
            performFinalizingBondingTransition(false)
        }
        prepareSharedElementTransition(state.device.address, state.model, state.device.color)
    }

    private fun performAdvertisingStopNeededTransition() {
        // Finishes any inner transition still running on contentRoot so the new one starts from a
        // settled layout.
        TransitionManager.endTransitions(contentRoot)
        // Captures the current layout; the visibility changes below are then animated with
        // stopAdvertiseTransition.
        TransitionManager.beginDelayedTransition(contentRoot, stopAdvertiseTransition)

        // isInvisible rather than gone keeps each group's space in the ConstraintLayout, so the
        // layout does not shift between states.
        connectingGroup.isInvisible = true
        finalizingGroup.isInvisible = true
        stopAdvertiseGroup.isVisible = true

        // Only this state enables the button, whose click sends Continue to the view model.
        doneButton.isEnabled = true

        requireContext().accessibilityManager
            .announceText(getString(R.string.pairing_reconnect_already_paired_title))

        // Runs after the group flags change so each group's visibility is pushed to its referenced
        // views before the transition lays out.
        updateGroups()

    }

    private fun performBondingTransition() {
        TransitionManager.endTransitions(contentRoot)
        TransitionManager.beginDelayedTransition(contentRoot, connectingTransition)

        connectingGroup.isVisible = true
        finalizingGroup.isInvisible = true
        stopAdvertiseGroup.isInvisible = true
        doneButton.isEnabled = false

        requireContext().accessibilityManager
            .announceText(getString(R.string.pairing_bonding_connecting))
        updateGroups()

    }

    private fun performFinalizingBondingTransition(reverse: Boolean) {
        val usedTransition = if (reverse) {
            finalizingReverseTransition
        } else {
            finalizingTransition
        }

        TransitionManager.endTransitions(contentRoot)
        TransitionManager.beginDelayedTransition(contentRoot, usedTransition)

        connectingGroup.isInvisible = true
        finalizingGroup.isVisible = true
        stopAdvertiseGroup.isInvisible = true
        doneButton.isEnabled = false

        requireContext().accessibilityManager
            .announceText(getString(R.string.pairing_bonding_pairing_code_confirmed_title))
        updateGroups()
    }

    private fun prepareSharedElementTransition(
        address: String,
        readerModel: ReaderModel,
        readerColor: ReaderColor
    ) {
        val readerResources = readerModel.toReaderResources(readerColor)

        // Names are keyed by device address, so address "X" gives "readerImage-X" and
        // "readerItemContainer-X", which differ for each reader.
        val imageTag = "readerImage-$address"
        val containerTag = "readerItemContainer-$address"
        ViewCompat.setTransitionName(readerImage, imageTag)
        ViewCompat.setTransitionName(animatedBackground, containerTag)
        sharedElementTags.apply {
            add(imageTag)
            add(containerTag)
        }

        toolbar.setTitle(readerResources.textModelName)
        readerImage.setImageResource(readerResources.image)

        // Posting delays the start until after the image and title set above are queued for
        // layout, so the enter transition sees the final content.
        readerImage.post {
            startPostponedEnterTransition()
        }
    }

    /**
     * Group.updatePreLayout applies each group's visibility to the views it references; all three
     * are refreshed because each transition changes all three.
     */
    private fun updateGroups() {
        connectingGroup.updatePreLayout(contentRoot)
        finalizingGroup.updatePreLayout(contentRoot)
        stopAdvertiseGroup.updatePreLayout(contentRoot)
    }

    /**
     * States other than the three bonding states are ignored and leave the screen as it is.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> { state ->
        when (state) {
            is ReadersSettingsViewModel.State.Bonding -> onBonding(state)
            is ReadersSettingsViewModel.State.FinalizingBonding -> onFinalizingBonding(state)
            is ReadersSettingsViewModel.State.AdvertisingStopNeeded -> onAdvertisingStopNeeded(state)
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The non-null assertions make a missing transition resource fail here in onCreate rather
        // than later during a state change.
        val inflater = TransitionInflater.from(requireContext())

        connectingTransition =
            inflater.inflateTransition(R.transition.pairing_bonding_inner_connecting_animation)!!
        finalizingTransition =
            inflater.inflateTransition(R.transition.pairing_bonding_inner_finalizing_animation)!!
        finalizingReverseTransition = inflater.inflateTransition(
            R.transition.pairing_bonding_inner_finalizing_reverse_animation
        )!!
        stopAdvertiseTransition = inflater.inflateTransition(
            R.transition.pairing_bonding_inner_stop_advertise_animation
        )!!

        // Played when this fragment leaves, independent of the inner group transitions.
        exitTransition = inflater.inflateTransition(R.transition.pairing_bonding_exit_animation)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.pairing_fragment_bonding, container, false)
    }

    /**
     * Chooses the shared enter animation from the screen the user came from; coming from
     * DirectPairScanningFragment leaves the flag false, so state transitions run immediately.
     */
    override fun onSetupEnterTransition(origin: Class<out Fragment>) {
        super.onSetupEnterTransition(origin)
        if (origin == DirectPairScanningFragment::class.java) {
            return
        }

        val inflater = TransitionInflater.from(requireContext())
        // ScanningFragment gets its own shared animation; every other origin uses the code-entry
        // variant.
        val transition = if (origin == ScanningFragment::class.java) {
            inflater.inflateTransition(R.transition.pairing_bonding_enter_shared_animation)
        } else {
            inflater.inflateTransition(R.transition.pairing_bonding_code_enter_shared_animation)
        }!!.addListener(postponedTransitionListener)

        sharedElementEnterTransition = transition

        // From here until the listener fires, the state handlers defer their group transitions
        // instead of running them.
        isTransitionPostponed = true
    }

    override fun onSetupExitTransition(destination: Class<out Fragment>) {
        super.onSetupExitTransition(destination)
        // Hidden on exit so the background does not show behind the outgoing transition.
        animatedBackground.isInvisible = true
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The enter transition waits for prepareSharedElementTransition to start it, but no longer
        // than one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        contentRoot = view.findViewById(R.id.pairing_bonding_content)

        readerImage = view.findViewById(R.id.pairing_bonding_reader_image)
        connectingGroup = view.findViewById(R.id.pairing_bonding_connecting_group)
        finalizingGroup = view.findViewById(R.id.pairing_bonding_finalizing_group)
        stopAdvertiseGroup = view.findViewById(R.id.pairing_bonding_stop_advertise_group)
        doneButton = view.findViewById(R.id.pairing_bonding_stop_advertise_button)

        animatedBackground = view.findViewById(R.id.pairing_bonding_animated_background)
        toolbar = view.findViewById(R.id.toolbar)

        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // All groups start invisible until the first bonding state arrives and picks one.
        connectingGroup.isInvisible = true
        finalizingGroup.isInvisible = true
        stopAdvertiseGroup.isInvisible = true

        doneButton.setOnClickListener {
            viewModel.intent(ReadersSettingsViewModel.ViewIntent.Continue)
        }

        // Tied to viewLifecycleOwner so the observer is removed with the view and re-added if the
        // view is recreated.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    companion object {
        /**
         * Takes no arguments; everything shown comes from the activity-scoped view model's state.
         */
        fun newInstance(): Fragment {
            return BondingFragment()
        }
    }
}
