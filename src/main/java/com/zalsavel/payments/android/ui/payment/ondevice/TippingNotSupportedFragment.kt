/*
 * Shows the screen for a card reader that cannot take a gratuity: the reader image, a back button
 * and a button that cancels tipping. onCreate postpones the enter transition for up to one second,
 * and onGratuityNotSupported releases it once the reader image is set. When the state moves to
 * CancelingGratuity, a looping progress animation is made visible. It runs until stopAnimations
 * ends it on view destruction or detach.
 */
package com.zalsavel.payments.android.ui.payment.ondevice

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.payments.android.models.payment.PaymentViewModel.State
import com.zalsavel.payments.android.models.payment.PaymentViewModel.ViewIntent
import com.zalsavel.payments.android.readers.core.resources.toReaderResources
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.payment.PaymentFragment
import java.util.concurrent.TimeUnit

internal class TippingNotSupportedFragment : PaymentFragment() {
    private lateinit var readerImage: ImageView
    private lateinit var backButton: View
    private lateinit var cancelTippingButton: View
    private lateinit var progress: ImageView

    private var progressAnimation: AnimatedVectorDrawableCompat? = null

    /**
     * Callbacks are cleared before stop so the end callback cannot post another start; removing
     * the drawable detaches it from the view.
     */
    private fun stopAnimations() {
        progressAnimation?.clearAnimationCallbacks()
        progressAnimation?.stop()
        progress.setImageDrawable(null)
    }

    /**
     * Each call creates a new drawable and replaces the stored reference. Its end callback
     * restarts it on the next animation frame, giving a loop.
     */
    override fun onCancelingGratuity(state: State.CancelingGratuity) {
        super.onCancelingGratuity(state)

        progressAnimation = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.payment_tipping_animation)
        // Only this state makes the progress view visible in this fragment's code.
        progress.visibility = View.VISIBLE
        progress.setImageDrawable(progressAnimation)
        progressAnimation?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable) {
                progress.postOnAnimation { progressAnimation?.start() }
            }
        })
        progressAnimation?.start()
    }

    companion object Factory : () -> TippingNotSupportedFragment {
        override fun invoke(): TippingNotSupportedFragment = TippingNotSupportedFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition waits for onGratuityNotSupported to set the reader image; if no
        // state arrives, it starts after one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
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
        readerImage.setImageResource(toReaderResources(state.cardReaderInfo.model, state.cardReaderInfo.color).image)
        // Released only after the reader image is set, so the screen enters showing the right
        // reader.
        startPostponedEnterTransition()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        readerImage = view.findViewById(R.id.payment_tipping_reader_image)
        backButton = view.findViewById(R.id.back_button)
        cancelTippingButton = view.findViewById(R.id.cancel_tipping_button)
        progress = view.findViewById(R.id.payment_tipping_progress_animation)

        // Back sends a full Cancel intent, while the cancel-tipping button sends CancelGratuity,
        // which leads to the CancelingGratuity state that starts the progress loop.
        backButton.setOnClickListener { viewIntent(ViewIntent.Cancel) }
        cancelTippingButton.setOnClickListener { viewIntent(ViewIntent.CancelGratuity) }
    }
}
