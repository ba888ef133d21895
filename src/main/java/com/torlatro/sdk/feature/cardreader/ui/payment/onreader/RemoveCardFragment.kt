/*
 * Shows the on-reader "remove card" screen. onCreate holds the enter transition for up to one
 * second. onViewCreated binds the icon view. When a WaitingCardRemoval state arrives, the animated
 * icon is built from the theme and started, and the held transition is released. The animation is
 * stopped when the view is destroyed.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.RepeatableAnimatedVectorDrawable
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId

import java.util.concurrent.TimeUnit

class RemoveCardFragment : OnReaderPaymentFragment() {

    /**
     * Like the companion in PresentCardFragment, the companion is a () -> RemoveCardFragment
     * function.
     */
    companion object Factory : (() -> RemoveCardFragment) {
        override fun invoke() = RemoveCardFragment()
    }

    private lateinit var iconView: ImageView
    private var animatable: RepeatableAnimatedVectorDrawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.payment_fragment_onreader_remove_card, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        animatable?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        iconView = view.findViewById(R.id.payment_remove_card_icon)
    }

    override fun onWaitingCardRemoval(state: PaymentViewModel.State.WaitingCardRemoval) {
        // The animation comes from the theme's contrast_drawable_remove_card attribute. It stays
        // null, with no animation, if there is no context or the attribute does not resolve.
        animatable = context?.theme
            ?.obtainResourceId(R.attr.contrast_drawable_remove_card)
            ?.let { RepeatableAnimatedVectorDrawable(iconView, it) }
        animatable?.start()
        // The transition starts even when no animation could be built.
        startPostponedEnterTransition()
    }
}
