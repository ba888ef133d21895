/*
 * Shows the screen for connecting to, waiting for, or waking up a card reader. It displays the
 * reader's image and name, a description line for the current phase and a looping pulse animation.
 * onCreate postpones the fragment's enter transition and marks it pending. The first state handler
 * to run then picks the previous-screen background, releases the postponement and clears the flag.
 * Later handlers instead animate the description swap inside the root view. The pulse is queued in
 * postponedAnimation and run by a listener when the enter transition ends, and
 * stopAnimationsAndCleanUp tears it down, including when the view is destroyed.
 */
package com.zalsavel.payments.android.ui.payment.ondevice

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.zalsavel.payments.android.models.payment.PaymentViewModel
import com.zalsavel.payments.android.payment.CardEntryStatus
import com.zalsavel.payments.android.payment.SelectedReaderInfo
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.readers.core.resources.toReaderResources
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.payment.PaymentFragment
import java.util.concurrent.TimeUnit
import kotlin.jvm.functions.Function0

class ConnectingToReaderFragment : PaymentFragment() {

    /**
     * Because the companion implements Function0, it can be passed anywhere a no-argument fragment
     * factory is expected, and calling Factory() builds a new fragment each time.
     */
    companion object Factory : Function0<ConnectingToReaderFragment> {

        override fun invoke(): ConnectingToReaderFragment {
            return ConnectingToReaderFragment()
        }
    }

    private lateinit var paymentRootView: ViewGroup
    private lateinit var pulseAnimationImage: ImageView
    private lateinit var readerImage: ImageView
    private lateinit var readerPreviousBackground: ImageView
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    /**
     * Null whenever no pulse is running; startPulseAnimation relies on that to avoid building a
     * second drawable, and cleanup resets it.
     */
    private var animation: AnimatedVectorDrawableCompat? = null
    private lateinit var connectingDescription: TextView
    private lateinit var wakingUpDescription: TextView
    private lateinit var presentCardAnimationHelper: View
    /**
     * True from onCreate until the first state handler has configured and released the postponed
     * enter transition.
     */
    private var isAnimationPostponed = false
    /**
     * Work to run when the enter transition ends; the state handlers set it to the pulse starter,
     * and cleanup clears it so a later transition end does nothing.
     */
    private var postponedAnimation: (() -> Unit)? = null

    private val stateObserver = Observer<PaymentViewModel.State> { state ->
        when (state) {
            is PaymentViewModel.State.ConnectingToReader -> onConnectingToReader(state)
            is PaymentViewModel.State.WaitingForReader -> onWaitingForReader(state)
            is PaymentViewModel.State.WakingUpReader -> onWakingUpReader(state)
            else -> stopAnimationsAndCleanUp()
        }
    }

    private fun bindViewContent(cardReaderInfo: SelectedReaderInfo) {
        val resources = cardReaderInfo.model.toReaderResources(cardReaderInfo.color)
        readerImage.setImageResource(resources.image)
        title.visibility = View.VISIBLE
        subtitle.text = cardReaderInfo.name
        // Replacing the empty string inserts a space around every character, so a name such as
        // "AB" becomes " A B " and is read out one character at a time.
        subtitle.contentDescription = cardReaderInfo.name.replace("", " ")
    }

    override fun currentReaderBackground(): Int {
        return 1
    }

    private fun configureEnterTransition(info: TransactionInfo) {
        // Value 3 selects the tipping circle; value 4 selects the additional-check circle during
        // an SCA challenge and the present-card circle otherwise; any other value leaves no
        // drawable.
        val previousReaderBackgroundResId = when (previousReaderBackground()) {
            3 -> R.drawable.payment_circle_tipping
            4 -> when (info.cardEntryStatus) {
                CardEntryStatus.ScaChallenge -> R.drawable.payment_circle_additional_check_card
                else -> R.drawable.payment_circle_present_card
            }
            else -> null
        }
        val previousReaderBackgroundDrawable = previousReaderBackgroundResId?.let {
            VectorDrawableCompat.create(resources, it, null)
        }
        readerPreviousBackground.setImageDrawable(previousReaderBackgroundDrawable)
        // INVISIBLE rather than GONE keeps the view's space in the layout when there is no
        // previous background.
        readerPreviousBackground.visibility =
            if (previousReaderBackgroundDrawable != null) View.VISIBLE else View.INVISIBLE
        // Outside an SCA challenge the helper loses its id, so anything that finds or targets it
        // by that id no longer matches it.
        when (info.cardEntryStatus) {
            CardEntryStatus.ScaChallenge -> {
                // The animation helper keeps its id in this flow
            }
            else -> presentCardAnimationHelper.id = View.NO_ID
        }
    }


    @SuppressLint("RestrictedApi")
    private fun onWaitingForReader(state: PaymentViewModel.State.WaitingForReader) {
        bindViewContent(state.cardReaderInfo)

        // On the first state after onCreate the enter transition is still held back, so the
        // background is chosen before it is released. Otherwise the visibility changes below are
        // animated inside the root view.
        if (isAnimationPostponed) {
            configureEnterTransition(state.info)
            startPostponedEnterTransition()
            isAnimationPostponed = false
        } else {
            val animation = TransitionInflater
                .from(requireContext())
                .inflateTransition(R.transition.payment_reconnect_description_animation)
            // Any transition already running in the root is ended first, so the new one starts
            // from settled view states instead of overlapping.
            TransitionManager.endTransitions(paymentRootView)
            TransitionManager.beginDelayedTransition(paymentRootView, animation)
        }
        connectingDescription.visibility = View.VISIBLE
        wakingUpDescription.visibility = View.INVISIBLE
        // The pulse is not started here; the enter-transition end listener runs it.
        postponedAnimation = ::startPulseAnimation
        startPostponedEnterTransition()
    }

    fun startPulseAnimation() {
        if (animation != null) {
            return
        }
        // create returns null if the resource cannot be loaded, in which case the safe calls below
        // do nothing.
        animation = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.payment_reconnect_pulse_animation)
        pulseAnimationImage.setImageDrawable(animation)
        animation?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                // Restarting on the next animation frame rather than inside the end callback keeps
                // the pulse looping until its callbacks are cleared.
                pulseAnimationImage.postOnAnimation {
                    animation?.start()
                }
            }
        })
        animation?.start()
    }


    private fun stopAnimationsAndCleanUp() {
        // Callbacks are removed before stop so the end callback cannot schedule another start.
        animation?.clearAnimationCallbacks()
        animation?.stop()
        animation = null
        pulseAnimationImage.setImageDrawable(null)
        postponedAnimation = null
    }


    @SuppressLint("RestrictedApi")
    override fun onConnectingToReader(state: PaymentViewModel.State.ConnectingToReader) {
        bindViewContent(state.cardReaderInfo)
        postponedAnimation = ::startPulseAnimation
        if (isAnimationPostponed) {
            configureEnterTransition(state.info)
            startPostponedEnterTransition()
            isAnimationPostponed = false
        } else {
            val animation = TransitionInflater
                .from(requireContext())
                .inflateTransition(R.transition.payment_reconnect_description_animation)
            TransitionManager.endTransitions(paymentRootView)
            TransitionManager.beginDelayedTransition(paymentRootView, animation)
        }
        // The connecting text shows while the waking-up text stays hidden but keeps its space.
        connectingDescription.visibility = View.VISIBLE
        wakingUpDescription.visibility = View.INVISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition waits for the first state, but the fragment library starts it
        // anyway after one second if nothing releases it.
        postponeEnterTransition(
            1L,
            TimeUnit.SECONDS
        )
        (enterTransition as Transition?)?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                postponedAnimation?.invoke()
            }
        })
        isAnimationPostponed = true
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
        // Back sends a Cancel intent to the view model rather than popping the fragment directly.
        view.findViewById<View>(R.id.back_button).setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.Cancel)
        }
    }


    @SuppressLint("RestrictedApi")
    override fun onWakingUpReader(state: PaymentViewModel.State.WakingUpReader) {
        bindViewContent(state.cardReaderInfo)

        if (isAnimationPostponed) {
            configureEnterTransition(state.info)
            startPostponedEnterTransition()
            isAnimationPostponed = false
        } else {
            val animation = TransitionInflater
                .from(requireContext())
                .inflateTransition(R.transition.payment_reconnect_description_animation)
            TransitionManager.endTransitions(paymentRootView)
            TransitionManager.beginDelayedTransition(paymentRootView, animation)
        }
        // Waking up swaps the two descriptions, showing the waking-up text and hiding the
        // connecting text.
        connectingDescription.visibility = View.INVISIBLE
        wakingUpDescription.visibility = View.VISIBLE
        postponedAnimation = ::startPulseAnimation
        startPostponedEnterTransition()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.payment_fragment_restoring_connection, container, false)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the pulse once the view is torn down, so its end callback no longer restarts it on
        // a detached image view.
        stopAnimationsAndCleanUp()
    }
}
