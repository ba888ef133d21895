/*
 * Shows the payment step where the card reader is switched off, with the reader's picture and an
 * arrow animation chosen by reader model. onCreate holds the enter transition for up to one second
 * and registers a listener that records the transition's end and starts the current drawable.
 * onReaderIsSwitchedOff fills the views, builds a new drawable and releases the transition. The
 * drawable is started by whichever of the two comes second, which is tracked by the shared
 * enterTransitionEnded flag. The views are looked up in onViewCreated, so the state callback must
 * come after it, and onDestroyView stops the drawable.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import java.util.concurrent.TimeUnit

internal class PowerOnReaderFragment : PaymentFragment() {

    /**
     * The arrow drawable currently shown in one of the animation views; each switched-off state
     * replaces it, and onDestroyView stops it.
     */
    private var animation: AnimatedVectorDrawableCompat? = null

    /**
     * Set only by the enter-transition listener; onReaderIsSwitchedOff reads it to decide whether
     * it may start the drawable itself or must leave that to the listener.
     */
    private var enterTransitionEnded = false

    /**
     * Removes callbacks and stops the current drawable, so a running arrow animation does not
     * continue after the view is gone; a null drawable makes both calls no-ops.
     */
    private fun onNotReaderIsSwitchedOff() {
        animation?.clearAnimationCallbacks()
        animation?.stop()
    }

    private lateinit var readerImage: ImageView
    private lateinit var readerBackground: View
    private lateinit var powerOnAnimationTop: ImageView
    private lateinit var powerOnAnimationSide: ImageView
    private lateinit var powerOnAnimationV3: ImageView

    /**
     * Background code reported to the base class; PresentCardFragment maps code 2 to the power-on
     * circle when it reads this as the previous screen's code.
     */
    override fun currentReaderBackground() = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast yields null when there is no enter transition or it is not an androidx
        // Transition; then no listener is added and enterTransitionEnded stays false.
        val transition = enterTransition as? Transition

        transition?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                enterTransitionEnded = true
                animation?.start()
            }
        })

        // Holds the enter transition until onReaderIsSwitchedOff has set the reader image, but for
        // at most one second.
        postponeEnterTransition(
            1L,
            TimeUnit.SECONDS
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(
        R.layout.payment_fragment_power_on,
        container,
        false
    )

    /**
     * Binds the reader image and an animation chosen by reader model. The new drawable is
     * started here only if the enter transition has already ended; otherwise the transition
     * listener starts it.
     */
    override fun onReaderIsSwitchedOff(state: PaymentViewModel.State.ReaderIsSwitchedOff) {
        val readerResources = state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color)

        readerImage.setImageResource(readerResources.image)

        // The internal touch model throws IllegalStateException through error(), so the switch
        // below only ever receives one of the three external models.
        val powerOnAsset = when (state.cardReaderInfo.model) {
            ReaderModel.DatecsV1 -> R.drawable.anim_datecs_v1_power_on_arrow
            ReaderModel.DatecsV2 -> R.drawable.anim_datecs_v2_power_on_arrow
            ReaderModel.DatecsV3 -> R.drawable.anim_datecs_v3_power_on_arrow
            ReaderModel.DatecsTouchV1 -> error("Internal reader should not be navigated to power on flow")
        }

        // Stops the previous drawable before replacing it, so a repeated switched-off state does
        // not leave an old animation running unseen.
        animation?.stop()
        animation = AnimatedVectorDrawableCompat.create(
            requireContext(),
            powerOnAsset
        )

        // Exactly one of the three animation views is made visible: V1 and V2 use the top view and
        // V3 its own view, while the side view stays hidden in both branches.
        when (state.cardReaderInfo.model) {
            ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsTouchV1 -> {
                powerOnAnimationV3.visibility = View.INVISIBLE
                powerOnAnimationSide.visibility = View.INVISIBLE
                powerOnAnimationTop.visibility = View.VISIBLE

                powerOnAnimationTop.setImageDrawable(animation)
            }

            ReaderModel.DatecsV3 -> {
                powerOnAnimationV3.visibility = View.VISIBLE
                powerOnAnimationSide.visibility = View.INVISIBLE
                powerOnAnimationTop.visibility = View.INVISIBLE

                powerOnAnimationV3.setImageDrawable(animation)
            }
        }

        // On a later state, after the transition has ended, the listener will not fire again, so
        // the new drawable is started here; before that, starting is left to the listener.
        if (enterTransitionEnded) {
            animation?.start()
        }

        // Releases the postponed enter transition now that the image and animation are set.
        startPostponedEnterTransition()
    }

    override fun onDestroyView() {
        onNotReaderIsSwitchedOff()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(
            view,
            savedInstanceState
        )

        this.readerImage = view.findViewById(R.id.payment_power_on_reader_image)
        this.readerBackground = view.findViewById(R.id.payment_power_on_reader_background)
        this.powerOnAnimationTop = view.findViewById(R.id.payment_power_on_animation_top)
        this.powerOnAnimationSide = view.findViewById(R.id.payment_power_on_animation_side)
        this.powerOnAnimationV3 = view.findViewById(R.id.payment_power_on_animation_v3)

        // The back button only sends a Cancel intent to the view model; navigation is left to it.
        view.findViewById<View>(R.id.back_button).setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.Cancel)
        }
    }

    /**
     * The companion is also a function with no arguments returning a new fragment, so Factory()
     * builds one and Factory can be passed wherever a () -> PowerOnReaderFragment is expected.
     */
    internal companion object Factory : () -> PowerOnReaderFragment {
        override fun invoke() = PowerOnReaderFragment()
    }
}
