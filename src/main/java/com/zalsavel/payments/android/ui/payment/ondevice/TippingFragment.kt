/*
 * Shows the on-device tipping screen of a payment: the reader image, the amount, a title and
 * description chosen by gratuity mode, a looping progress animation and an error panel for a
 * rejected gratuity value. onCreate postpones the enter transition for up to one second, and the
 * first state callback (onWaitingForGratuity or onWrongGratuityValue) releases it. The looping
 * animation is stored in postponedAnimation and runs when the enter transition ends. Later state
 * callbacks instead animate the error panel in or out with a delayed transition on the root view.
 * stopAnimations drops any pending animation and the drawable when the view is destroyed or the
 * fragment detaches.
 */
package com.zalsavel.payments.android.ui.payment.ondevice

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
import com.zalsavel.android.tipping.core.GratuityRequestType
import com.zalsavel.payments.android.models.payment.PaymentViewModel.State
import com.zalsavel.payments.android.models.payment.PaymentViewModel.ViewIntent
import com.zalsavel.payments.android.readers.core.resources.toReaderResources
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.payment.PaymentFragment
import com.zalsavel.payments.android.ui.util.formatCurrencyAsOttoAmount
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import java.util.concurrent.TimeUnit

internal class TippingFragment : PaymentFragment() {
    private lateinit var rootView: ViewGroup
    private lateinit var rootTippingRequest: View
    private lateinit var rootTippingError: View
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var tippingTitle: TextView
    private lateinit var tippingDescription: TextView
    private lateinit var errorTitle: TextView
    private lateinit var errorMessage: TextView
    private lateinit var readerImage: ImageView
    private lateinit var rootOverlay: View
    private lateinit var readerBackground: ImageView
    private lateinit var readerPreviousBackground: ImageView
    lateinit var tippingProgress: ImageView

    /**
     * Set by onWaitingForGratuity and run at most once by the enter transition listener, which
     * then clears it.
     */
    private var postponedAnimation: (() -> Unit)? = null
    /**
     * Recreated each time the postponed animation runs, replacing the previous reference.
     */
    var progressAnimation: AnimatedVectorDrawableCompat? = null

    /**
     * Dropping the pending lambda keeps a late transition end from starting a new loop. Callbacks
     * are cleared before stop so the end callback cannot post another start.
     */
    private fun stopAnimations() {
        postponedAnimation = null
        progressAnimation?.clearAnimationCallbacks()
        progressAnimation?.stop()
        tippingProgress.setImageDrawable(null)
    }

    override fun currentReaderBackground(): Int = 3

    /**
     * The companion object is itself a no-argument function returning a fresh fragment, so it can
     * be passed wherever such a factory is expected.
     */
    companion object Factory : () -> TippingFragment {
        override fun invoke(): TippingFragment = TippingFragment()
    }

    /**
     * True from onCreate until the first state callback releases the postponed enter transition;
     * both state callbacks read it to choose between releasing that transition and animating the
     * error panel in place.
     */
    private var hasScheduledAnimation = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Run the pending progress animation once the enter transition has finished
        (enterTransition as Transition?)?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                postponedAnimation?.let { it() }
                // Cleared so that a later end of the enter transition does not start the loop a
                // second time.
                postponedAnimation = null
            }
        })

        // Holds the enter transition until the first state fills in the content; if no state
        // arrives, it starts anyway after one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        hasScheduledAnimation = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.payment_fragment_tipping, container, false)
    }

    override fun onDestroyView() {
        stopAnimations()
        super.onDestroyView()
    }

    override fun onDetaching() {
        super.onDetaching()
        stopAnimations()
    }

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

        // Only a previous background of 1 gets the reconnecting circle; every other value gets the
        // power-on circle.
        val background = when (previousReaderBackground()) {
            1 -> R.drawable.payment_circle_reconnecting
            else -> R.drawable.payment_circle_power_on
        }

        readerPreviousBackground.setImageDrawable(VectorDrawableCompat.create(resources, background, null))

        view.findViewById<View>(R.id.back_button).setOnClickListener {
            viewIntent(ViewIntent.Cancel)
        }
    }

    override fun onWaitingForGratuity(state: State.WaitingForGratuity) {
        // The reader image is looked up from the reader's model and color.
        readerImage.setImageResource(toReaderResources(state.cardReaderInfo.model, state.cardReaderInfo.color).image)

        readerPreviousBackground.visibility = View.VISIBLE
        viewAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency, state.info.amount))

        // Total mode gets the "total" texts; any other GratuityRequestType gets the "extra" texts.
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

        // Only builds the loop: a fresh drawable whose end callback posts start() for the next
        // animation frame, so it repeats until stopAnimations clears the callback.
        postponedAnimation = {
            progressAnimation = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.payment_tipping_animation)
            tippingProgress.setImageDrawable(progressAnimation)
            progressAnimation?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable) {
                    tippingProgress.postOnAnimation { progressAnimation?.start() }
                }
            })
            progressAnimation?.start()
        }

        // On the first state, releasing the postponed transition leads to postponedAnimation
        // running when it ends. Otherwise the hide-error transition is started on the root view.
        if (hasScheduledAnimation) {
            startPostponedEnterTransition()
            hasScheduledAnimation = false
        } else {
            val transition = TransitionInflater.from(requireContext())
                    .inflateTransition(R.transition.payment_tipping_hide_error)

            TransitionManager.beginDelayedTransition(rootView, transition)
        }

        // These changes come after beginDelayedTransition so the transition captures them and
        // animates the panel and overlay out; INVISIBLE keeps their layout space.
        rootTippingError.visibility = View.INVISIBLE
        rootOverlay.visibility = View.INVISIBLE
    }

    override fun onWrongGratuityValue(state: State.WrongGratuityValue) {
        // The texts are set before the panel is shown, so it never appears with stale content.
        errorTitle.text = state.error.title
        errorMessage.text = state.error.description

        if (hasScheduledAnimation) {
            startPostponedEnterTransition()
            hasScheduledAnimation = false
        } else {
            val transition = TransitionInflater.from(requireContext())
                    .inflateTransition(R.transition.payment_tipping_show_error)

            TransitionManager.beginDelayedTransition(rootView, transition)
        }

        // Made visible after the delayed transition begins, so the show-error transition animates
        // the panel and overlay in.
        rootTippingError.visibility = View.VISIBLE
        rootOverlay.visibility = View.VISIBLE
    }
}
