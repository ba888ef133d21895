/*
 * Shows the screen for a reader that cannot take a gratuity: the reader image, a back button that
 * sends Cancel and a button that sends CancelGratuity. onCreate postpones the enter transition for
 * up to one second. onGratuityNotSupported releases it once the reader image is set. When
 * onCancelingGratuity arrives, a progress animation becomes visible and loops until stopAnimations
 * clears it on view destruction or detaching.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import java.util.concurrent.TimeUnit

internal class TippingNotSupportedFragment : PaymentFragment() {
    /**
     * The class name used as a value acts as a () -> TippingNotSupportedFragment factory that
     * creates a new fragment per call.
     */
    companion object Factory : () -> TippingNotSupportedFragment {
        override fun invoke() = TippingNotSupportedFragment()
    }

    private lateinit var readerImage: ImageView
    /**
     * Null until onCancelingGratuity creates it. The stop calls in stopAnimations are skipped
     * while it is null.
     */
    private var progressAnimation: AnimatedVectorDrawableCompat? = null
    private lateinit var backButton: View
    private lateinit var cancelTippingButton: View
    private lateinit var progress: ImageView

    /**
     * Callbacks are cleared before stop so no end callback can post another start. Clearing the
     * image detaches the drawable from the view.
     */
    private fun stopAnimations() {
        progressAnimation?.clearAnimationCallbacks()
        progressAnimation?.stop()
        progress.setImageDrawable(null)
    }

    /**
     * Creates a fresh drawable on each call. It loops because onAnimationEnd posts start to the
     * next animation frame, and this repeats until stopAnimations removes the callback.
     */
    override fun onCancelingGratuity(state: State.CancelingGratuity) {
        super.onCancelingGratuity(state)

        progressAnimation =
            AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.payment_tipping_animation)

        // The progress view is made visible only here, once cancellation is under way.
        progress.isVisible = true
        progress.setImageDrawable(progressAnimation)
        progressAnimation?.registerAnimationCallback(
            object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable?) {
                    progress.postOnAnimation {
                        progressAnimation?.start()
                    }
                }
            }
        )
        progressAnimation?.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The framework starts the transition by itself after one second if onGratuityNotSupported
        // has not released it.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.payment_fragment_tipping_not_supported, container, false)
    }

    override fun onDestroyView() {
        stopAnimations()
        super.onDestroyView()
    }

    override fun onDetaching() {
        super.onDetaching()
        stopAnimations()
    }


    override fun onGratuityNotSupported(state: State.GratuityNotSupported) {
        super.onGratuityNotSupported(state)

        readerImage.setImageResource(
            state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image
        )
        // Releasing the transition only after the reader image is set lets the screen enter with
        // the correct image already shown.
        startPostponedEnterTransition()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        readerImage = view.findViewById(R.id.payment_tipping_reader_image)
        backButton = view.findViewById(R.id.back_button)
        cancelTippingButton = view.findViewById(R.id.cancel_tipping_button)
        progress = view.findViewById(R.id.payment_tipping_progress_animation)
        // Back sends Cancel, while the separate cancel-tipping button below sends CancelGratuity.
        backButton.setOnClickListener {
            viewIntent(ViewIntent.Cancel)
        }
        cancelTippingButton.setOnClickListener {
            viewIntent(ViewIntent.CancelGratuity)
        }
    }
}
