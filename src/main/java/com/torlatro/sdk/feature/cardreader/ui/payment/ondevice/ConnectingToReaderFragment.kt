/*
 * Shows a selected card reader while it is being connected, configured or woken up during payment,
 * and animates the change. onCreate holds back the enter transition for up to one second and marks
 * the first state as pending. Whichever of onConnectingToReader or onWakingUpReader runs first
 * sets up the previous screen's background and releases the transition. Later states only animate
 * the swap between the two descriptions. The pulse animation is stored in postponedAnimation and
 * starts only when the enter transition ends. It then loops until the view is destroyed.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import java.util.concurrent.TimeUnit

internal class ConnectingToReaderFragment : PaymentFragment() {
    private lateinit var paymentRootView: ViewGroup
    private lateinit var readerImage: ImageView
    private lateinit var pulseAnimationImage: ImageView
    private lateinit var readerPreviousBackground: ImageView
    private lateinit var presentCardAnimationHelper: View
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var connectingDescription: TextView
    private lateinit var wakingUpDescription: TextView

    /**
     * This flag is true from onCreate until the first connecting or waking-up state is bound. It
     * decides whether a state runs the enter transition or only a layout transition.
     */
    private var isAnimationPostponed: Boolean = false
    /**
     * This holds the deferred pulse start. The enter-transition end listener runs it, and view
     * cleanup clears it.
     */
    private var postponedAnimation: (() -> Unit)? = null
    /**
     * A non-null value means the pulse is already running, which makes startPulseAnimation return
     * early instead of creating a second drawable.
     */
    private var animation: AnimatedVectorDrawableCompat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
        // When no enter transition is set, no listener is added, and the pulse animation never
        // starts, since that listener is its only caller.
        val enterTransition = enterTransition as Transition?
        if (enterTransition != null) {
            enterTransition.addListener(object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    // The field is read when the transition ends, so the lambda stored by the
                    // latest state runs, and nothing runs if cleanup has already cleared it.
                    postponedAnimation?.invoke()
                }
            })
        }
        isAnimationPostponed = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.payment_fragment_restoring_connection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        paymentRootView = view.findViewById(R.id.payment_reconnect_root_view)
        readerImage = view.findViewById(R.id.payment_connecting_reader_image)
        pulseAnimationImage = view.findViewById(R.id.payment_pulse_animation)
        title = view.findViewById(R.id.payment_connecting_title)
        subtitle = view.findViewById(R.id.payment_connecting_sub_title)
        connectingDescription = view.findViewById(R.id.payment_connecting_description)
        wakingUpDescription = view.findViewById(R.id.payment_wake_up_description)
        readerPreviousBackground = view.findViewById(R.id.payment_connecting_previous_reader_background)
        presentCardAnimationHelper = view.findViewById(R.id.payment_connecting_enter_from_present_card_animation_helper)

        view.findViewById<View>(R.id.back_button)
            .setOnClickListener { viewIntent(ViewIntent.Cancel) }

    }

    override fun currentReaderBackground() = 1

    //region UI binding
    private fun bindViewContent(cardReaderInfo: SelectedReaderInfo, configuring: Boolean) {
        val readerResources = cardReaderInfo.model.toReaderResources(cardReaderInfo.color)
        readerImage.setImageResource(readerResources.image)
        title.visibility = View.VISIBLE
        // When configuring, the title is fixed and the subtitle is empty; otherwise the subtitle
        // shows the reader's name.
        if (configuring) {
            title.setText(R.string.payment_configuring_reader)
            subtitle.text = ""
        } else {
            title.setText(R.string.payment_reconnecting_reader_title)
            subtitle.text = cardReaderInfo.name
        }
        subtitle.contentDescription = cardReaderInfo.name.replace("", " ")
    }

    override fun onConnectingToReader(state: State.ConnectingToReader) {
        bindViewContent(state.cardReaderInfo, state.configuring)
        postponedAnimation = {
            startPulseAnimation()
        }
        // For the first state, the previous-screen background is set up before the enter
        // transition is released. Clearing the flag sends every later state to the else branch.
        if (isAnimationPostponed) {
            configureEnterTransition(state.info)
            startPostponedEnterTransition()
            isAnimationPostponed = false
        } else {
            TransitionInflater.from(requireContext()).inflateTransition(R.transition.payment_reconnect_description_animation).also {
                // Any running transition on the root is ended first so quick state changes don't
                // overlap. beginDelayedTransition must come before the visibility changes below,
                // because it animates the changes made after it.
                TransitionManager.endTransitions(paymentRootView)
                TransitionManager.beginDelayedTransition(paymentRootView, it)
            }
        }
        connectingDescription.visibility = View.VISIBLE
        wakingUpDescription.visibility = View.INVISIBLE
    }

    override fun onWakingUpReader(state: State.WakingUpReader) {
        bindViewContent(state.cardReaderInfo, false)
        if (isAnimationPostponed) {
            configureEnterTransition(state.info)
            startPostponedEnterTransition()
            isAnimationPostponed = false
        } else {
            TransitionInflater.from(requireContext()).inflateTransition(R.transition.payment_reconnect_description_animation).also {
                TransitionManager.endTransitions(paymentRootView)
                TransitionManager.beginDelayedTransition(paymentRootView, it)
            }
        }
        connectingDescription.visibility = View.INVISIBLE
        wakingUpDescription.visibility = View.VISIBLE
        postponedAnimation = {
            startPulseAnimation()
        }
        startPostponedEnterTransition()
    }

    private fun configureEnterTransition(info: TransactionInfo) {
        // Pick the background of the previous screen so the enter transition starts from it
        val previousResource = when (previousReaderBackground()) {
            3 -> R.drawable.payment_circle_tipping
            4 -> if (info.cardEntryStatus == CardEntryStatus.ScaChallenge) {
                R.drawable.payment_circle_additional_check_card
            } else {
                R.drawable.payment_circle_present_card
            }
            else -> null
        }?.let { VectorDrawableCompat.create(resources, it, null) }

        readerPreviousBackground.setImageDrawable(previousResource)
        readerPreviousBackground.visibility = if (previousResource != null) View.VISIBLE else View.INVISIBLE

        // Unless the entry is an SCA challenge, the helper view loses its id, so anything that
        // finds it by id no longer matches it.
        if (info.cardEntryStatus != CardEntryStatus.ScaChallenge) {
            presentCardAnimationHelper.id = View.NO_ID
        }
    }

    private fun startPulseAnimation() {
        // This check makes repeated calls harmless, since only the first call creates and starts
        // the drawable.
        if (animation != null) return

        animation = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.payment_reconnect_pulse_animation)
        pulseAnimationImage.setImageDrawable(animation)

        animation?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                // The restart is posted to the next animation frame rather than called inside the
                // end callback. It reads the field, so after cleanup sets it to null, nothing
                // restarts.
                pulseAnimationImage.postOnAnimation {
                    animation?.start()
                }
            }
        })
        animation?.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopAnimationsAndCleanUp()
    }

    private fun stopAnimationsAndCleanUp() {
        // Callbacks are removed before stop so the end callback cannot queue another start.
        animation?.clearAnimationCallbacks()
        animation?.stop()
        animation = null
        pulseAnimationImage.setImageDrawable(null)
        // Dropping the lambda means a transition end that arrives after the view is gone starts
        // nothing.
        postponedAnimation = null
    }
    //endregion

    companion object Factory : () -> ConnectingToReaderFragment {
        override fun invoke(): ConnectingToReaderFragment = ConnectingToReaderFragment()
    }
}
