/*
 * Shows the result of pairing a card reader. It observes the activity-scoped CardReadersViewModel
 * state. On a success or failure it sets the toolbar title from the reader model, shows a check or
 * cross image and a message, announces that message for accessibility, and starts the postponed
 * enter transition. Each result also schedules a delayed TIMEOUT_MESSAGE_BACK on the handler,
 * which presses back when it fires. Any other state cancels that message, and so does destroying
 * the view.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.TransitionInflater
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.commons.accessibility.getAccessibilityManager
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.ui.R
import java.util.concurrent.TimeUnit

// Message that closes the screen once the bond status has been shown long enough
private const val TIMEOUT_MESSAGE_BACK = 101010

class BondStatusFragment : Fragment() {

    /**
     * Scoped to the activity, so it is the same instance for any fragment of that activity that
     * asks for it.
     */
    private val viewModel by activityViewModels<CardReadersViewModel>()

    private lateinit var titleText: TextView
    private lateinit var statusImage: ImageView
    private lateinit var toolbar: Toolbar

    /**
     * Delivers the timeout to onMessage. Both result handlers check hasMessages first, so at most
     * one timeout is pending at a time.
     */
    private val handler = Handler(this::onMessage)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enterTransition = TransitionInflater.from(requireContext())
            .inflateTransition(R.transition.pairing_bonding_status_enter_animation)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? =
        inflater.inflate(R.layout.pairing_fragment_bonding_status, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops a pending timeout, so no back press is issued after the view is gone.
        handler.removeMessages(TIMEOUT_MESSAGE_BACK)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The enter transition waits until a bond result has been shown, or for one second at most
        // if none arrives.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        titleText = view.findViewById(R.id.pairing_bonding_status_title)
        statusImage = view.findViewById(R.id.pairing_bonding_status_image)
        toolbar = view.findViewById(R.id.toolbar)

        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // Observing with the view lifecycle means the observer runs only while the views found
        // above belong to a live view.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    companion object {
        fun newInstance(): Fragment =
            BondStatusFragment()
    }

    /**
     * Any state other than a bond result cancels the pending timeout, so the screen is then not
     * closed automatically.
     */
    private val observer = Observer<ReadersSettingsViewModel.State> {
        when (it) {
            is State.BondSuccess -> onBondSuccess(it)
            is State.BondFailed -> onBondFailed(it)
            else -> onNotReady()
        }
    }

    private fun onBondFailed(state: State.BondFailed) {
        val error = state.error
        // Only a rejected code and a confirm-code timeout get their own message. Every other error
        // is shown as a connection problem.
        val messageStringRes = when (error) {
            ReaderBonder.Error.CodeRejected -> {
                R.string.pairing_bonding_failed_code_rejected
            }
            ReaderBonder.Error.ConfirmCodeTimeout -> {
                R.string.pairing_bonding_failed_session_timeout
            }
            else -> {
                R.string.pairing_bonding_failed_connection_problem
            }
        }

        announceText(getAccessibilityManager(requireContext()), getString(messageStringRes))
        // The title comes from the reader model and the colour of the device in the failed state.
        val resources = state.model.toReaderResources(state.device.color)
        toolbar.setTitle(resources.textModelName)
        statusImage.setImageResource(R.drawable.pairing_bonding_failed_cross)
        titleText.setText(messageStringRes)


        // Posted to the title's queue, so the transition starts on a later pass, after the new
        // texts and image have been set.
        titleText.post {
            startPostponedEnterTransition()
        }

        // The close is scheduled only when none is pending, so repeated results do not push it
        // back. For example, with a duration of 3000 ms, a second failure arriving at 1000 ms
        // still closes the screen at 3000 ms.
        if (!handler.hasMessages(TIMEOUT_MESSAGE_BACK)) {
            val duration = this@BondStatusFragment.resources.getInteger(R.integer.pairing_bonding_status_timeout_duration)
            handler.sendMessageDelayed(
                handler.obtainMessage(TIMEOUT_MESSAGE_BACK),
                duration.toLong()
            )
        }

    }

    /**
     * Follows the same steps as onBondFailed, but the model and colour come from the state's info,
     * and the announcement comes after the transition is started.
     */
    private fun onBondSuccess(state: State.BondSuccess) {
        val resources = state.info.model.toReaderResources(state.info.color)
        toolbar.setTitle(resources.textModelName)
        statusImage.setImageResource(R.drawable.pairing_bonding_success_check)
        titleText.setText(R.string.pairing_bonding_success_title)

        titleText.post {
            startPostponedEnterTransition()
        }

        announceText(
            getAccessibilityManager(requireContext()),
            getString(R.string.pairing_bonding_success_title),
        )

        if (!handler.hasMessages(TIMEOUT_MESSAGE_BACK)) {
            val duration = this@BondStatusFragment.resources.getInteger(R.integer.pairing_bonding_status_timeout_duration)
            handler.sendMessageDelayed(
                handler.obtainMessage(TIMEOUT_MESSAGE_BACK),
                duration.toLong()
            )
        }
    }

    /**
     * Returns true for every message, marking it handled. Only TIMEOUT_MESSAGE_BACK presses back,
     * and nothing happens when the fragment has no activity.
     */
    private fun onMessage(msg: Message): Boolean {
        if (msg.what == TIMEOUT_MESSAGE_BACK) {
           activity?.onBackPressed()
        }
        return true
    }

    private fun onNotReady() {
        handler.removeMessages(TIMEOUT_MESSAGE_BACK)
    }


}
