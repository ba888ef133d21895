/*
 * Shows the on-device tipping screen with the reader image, the amount, a title and description
 * chosen by gratuity mode, a looping progress animation, and an error panel for a rejected
 * gratuity value. onCreate postpones the enter transition for up to one second. The first of
 * onWaitingForGratuity or onWrongGratuityValue to run releases it, and later calls animate between
 * the request and error layouts with inflated transitions instead. The progress loop is kept in
 * postponedAnimation and runs only once the enter transition has ended. stopAnimations tears it
 * down when the view is destroyed or the fragment detaches.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrencyAsOttoAmount
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.concurrent.TimeUnit

internal class TippingFragment : PaymentFragment() {
    /**
     * Because the companion is a () -> TippingFragment, the class name used as a value serves as a
     * factory that creates a new fragment on each call.
     */
    companion object Factory : () -> TippingFragment {
        override fun invoke() = TippingFragment()
    }

    private lateinit var rootView: ViewGroup

    /**
     * Builds and starts the progress loop. It is held here until the enter transition ends, then
     * run once and cleared.
     */
    private var postponedAnimation: (() -> Unit)? = null

    /**
     * Set only by the enter-transition listener, so a state that arrives later can start the loop
     * without waiting.
     */
    private var enterTransitionEnded = false

    /**
     * True from onCreate until the first state callback releases the postponed enter transition.
     * After that, state callbacks run change transitions instead.
     */
    private var hasScheduledAnimation = false

    /**
     * Nulling postponedAnimation keeps the transition listener from starting a loop after
     * teardown. Callbacks are cleared before stop so no end callback can schedule another start.
     */
    private fun stopAnimations() {
        postponedAnimation = null
        progressAnimation?.clearAnimationCallbacks()
        progressAnimation?.stop()
        tippingProgress.setImageDrawable(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (enterTransition as Transition?)?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                enterTransitionEnded = true
                postponedAnimation?.invoke()
                postponedAnimation = null
            }
        })
        // The framework starts the transition by itself after one second if no state callback has
        // released it by then.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        hasScheduledAnimation = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.payment_fragment_tipping, container, false)

    override fun onDestroyView() {
        stopAnimations()
        super.onDestroyView()
    }

    override fun onDetaching() {
        super.onDetaching()
        stopAnimations()
    }

    private lateinit var rootTippingRequest: View
    private lateinit var rootTippingError: View
    private lateinit var rootOverlay: View
    private lateinit var readerImage: ImageView
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var tippingProgress: ImageView
    private lateinit var tippingTitle: TextView
    private lateinit var tippingDescription: TextView
    private lateinit var errorTitle: TextView
    private lateinit var errorMessage: TextView
    internal var progressAnimation: AnimatedVectorDrawableCompat? = null
    private lateinit var readerBackground: ImageView
    private lateinit var readerPreviousBackground: ImageView
    private lateinit var amountErrorBackButton: View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootView = view.findViewById(R.id.payment_tipping_root_view)
        rootTippingRequest = view.findViewById(R.id.payment_tipping_request_view)
        rootTippingError = view.findViewById(R.id.payment_tipping_error_view)
        rootOverlay = view.findViewById(R.id.payment_tipping_overlay)
        readerImage = view.findViewById(R.id.payment_tipping_reader_image)
        viewAmount = view.findViewById(R.id.payment_tipping_amount)
        tippingProgress = view.findViewById(R.id.payment_tipping_progress_animation)
        tippingTitle = view.findViewById(R.id.payment_tipping_title)
        tippingDescription = view.findViewById(R.id.payment_tipping_description)
        errorTitle = view.findViewById(R.id.payment_tipping_error_title)
        errorMessage = view.findViewById(R.id.payment_tipping_error_message)
        readerBackground = view.findViewById(R.id.payment_tipping_background)
        readerPreviousBackground = view.findViewById(R.id.payment_tipping_previous_reader_background)

        // Background code 1 means the previous screen showed the reconnecting circle
        val readerImage = when (previousReaderBackground()) {
            1 ->
                R.drawable.payment_circle_reconnecting

            else ->
                R.drawable.payment_circle_power_on
        }
        readerPreviousBackground.setImageDrawable(
            VectorDrawableCompat.create(resources, readerImage, null)
        )

        // The header back button always sends Cancel.
        view.findViewById<View>(R.id.back_button).setOnClickListener {
            viewIntent(ViewIntent.Cancel)
        }
        // Only looked up here. Its visibility and click listener are set in onWrongGratuityValue.
        amountErrorBackButton = view.findViewById(R.id.error_view_back_button)
    }

    override fun onWaitingForGratuity(state: State.WaitingForGratuity) {
        readerImage.setImageResource(
            state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image
        )
        readerPreviousBackground.isVisible = true

        viewAmount.ottoAmount = formatCurrencyAsOttoAmount(state.info.currency, state.info.amount)

        // Only GratuityRequestType.Total gets the total wording. Every other mode falls through to
        // the extra wording.
        when (state.mode) {
            is GratuityRequestType.Total -> {
                tippingTitle.setText(R.string.payment_enter_amount_gratuity_style_total)
                tippingDescription.setText(R.string.payment_enter_amount_gratuity_description_style_total)
            }

            else -> {
                tippingTitle.setText(R.string.payment_enter_amount_gratuity_style_extra)
                tippingDescription.setText(R.string.payment_enter_amount_gratuity_description_style_extra)
            }
        }

        // Each call replaces any pending lambda with a fresh one, so only the latest state's loop
        // is queued.
        postponedAnimation = {
            progressAnimation =
                AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.payment_tipping_animation)
            tippingProgress.setImageDrawable(progressAnimation)
            progressAnimation?.registerAnimationCallback(
                object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        // Restarting from the end callback makes the drawable loop. Posting it to
                        // the next animation frame keeps start out of the callback that is still
                        // finishing.
                        tippingProgress.postOnAnimation { progressAnimation?.start() }
                    }
                }
            )
            progressAnimation?.start()
        }
        // A state that comes after the enter transition has ended starts the loop itself, unless
        // it already runs.
        if (enterTransitionEnded && progressAnimation == null) {
            postponedAnimation?.invoke()
            postponedAnimation = null
        }

        // The first state releases the postponed enter transition with no change animation. Later
        // calls are returning from the error panel, so they hide its back button and animate the
        // switch.
        if (hasScheduledAnimation) {
            startPostponedEnterTransition()
            hasScheduledAnimation = false
        } else {
            if (amountErrorBackButton.isVisible)
                amountErrorBackButton.visibility = View.INVISIBLE

            TransitionInflater.from(requireContext()).inflateTransition(R.transition.payment_tipping_hide_error)
                .also {
                    // beginDelayedTransition records the current layout and animates the changes
                    // made after it in this frame. This covers the visibility changes to the error
                    // panel and overlay below.
                    TransitionManager.beginDelayedTransition(rootView, it)
                }
        }

        rootTippingError.visibility = View.INVISIBLE
        rootOverlay.visibility = View.INVISIBLE
    }

    /**
     * Sets the error text before any transition starts, so the panel already holds its content
     * when it fades in.
     */
    override fun onWrongGratuityValue(state: State.WrongGratuityValue) {
        errorTitle.text = state.error.title
        errorMessage.text = state.error.description

        if (hasScheduledAnimation) {
            startPostponedEnterTransition()
            hasScheduledAnimation = false
        } else {
            // As in onWaitingForGratuity, starting the transition first lets the visibility
            // changes below be animated.
            TransitionInflater.from(requireContext()).inflateTransition(R.transition.payment_tipping_show_error)
                .also {
                    TransitionManager.beginDelayedTransition(rootView, it)
                }
        }

        // The extra back button is shown only for a DatecsV3 reader whose error asks to stay on
        // screen. In every other case it keeps its current visibility.
        if (state.cardReaderInfo.model == ReaderModel.DatecsV3 && state.error.shouldErrorScreenStay) {
            amountErrorBackButton.visibility = View.VISIBLE
            amountErrorBackButton.setOnClickListener {
                viewIntent(ViewIntent.Cancel)
            }
        }

        rootTippingError.isVisible = true
        rootOverlay.isVisible = true
    }

    /**
     * This screen's background code as exposed through PaymentFragment. onViewCreated above maps
     * only code 1 to a distinct drawable.
     */
    override fun currentReaderBackground() = 3
}
