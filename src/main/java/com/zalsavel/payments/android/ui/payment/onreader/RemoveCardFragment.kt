/*
 * Shows the "remove card" screen with an animated icon while the payment waits for the card to be
 * taken out. The drawable comes from the current theme when the WaitingCardRemoval state arrives.
 * That state also ends the enter transition postponed in onCreate.
 */
package com.zalsavel.payments.android.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.zalsavel.payments.android.models.payment.PaymentViewModel.State
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.util.RepeatableAnimatedVectorDrawable
import com.zalsavel.payments.android.ui.util.obtainResourceId
import java.util.concurrent.TimeUnit

internal class RemoveCardFragment : OnReaderPaymentFragment() {

    companion object Factory : () -> RemoveCardFragment {
        override fun invoke(): RemoveCardFragment =
            RemoveCardFragment()
    }

    private var animatable: RepeatableAnimatedVectorDrawable? = null
    private lateinit var iconView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.payment_fragment_onreader_remove_card, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        iconView = view.findViewById(R.id.payment_remove_card_icon)
    }

    override fun onWaitingCardRemoval(state: State.WaitingCardRemoval) {
        // The drawable resource is looked up from a theme attribute; with no context or no
        // resolved attribute, animatable stays null and the icon does not animate.
        animatable = context?.theme?.obtainResourceId(
            attr = R.attr.contrast_drawable_remove_card
        )?.let {
            RepeatableAnimatedVectorDrawable(
                view = iconView,
                animDrawableRes = it
            )
        }
        animatable?.start()
        // This is where the postponed enter transition is released, once the icon is set.
        startPostponedEnterTransition()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        animatable?.stop()
    }
}
