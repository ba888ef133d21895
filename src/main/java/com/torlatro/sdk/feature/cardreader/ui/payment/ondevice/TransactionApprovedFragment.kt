/*
 * Shows the approved-payment screen and then switches it to a remove-card prompt once the payment
 * state asks for it. onApproved picks a thank-you or approved icon depending on whether a positive
 * tip amount is present. In high contrast it sets a static themed drawable; otherwise it plays an
 * animated one. onWaitingCardRemoval records the removal request. Both callbacks and the
 * animation's end callback share the flags shouldShowRemoveCard and approvedAnimationEnded, so the
 * prompt appears once both are true, whichever order they arrive in.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.RepeatableAnimatedVectorDrawable
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import java.util.concurrent.TimeUnit

/**
 * Shows that a transaction was approved and, when needed, asks to remove the card.
 */
internal class TransactionApprovedFragment : PaymentFragment() {
    private var transactionApprovedAnimation: AnimatedVectorDrawableCompat? = null
    /**
     * Set by onWaitingCardRemoval. If the approved state has already finished (animation ended or
     * high-contrast icon shown), the remove-card prompt appears at once; otherwise when it finishes.
     */
    private var shouldShowRemoveCard = false
    /**
     * Becomes true when the approved state is complete: at once when the high-contrast static icon
     * is set, otherwise from the animation's end callback.
     */
    private var approvedAnimationEnded = false

    private lateinit var rootView: ViewGroup
    private lateinit var icon: ImageView
    private lateinit var title: TextView
    private lateinit var subTitle: TextView

    /**
     * Wraps registerAnimationCallback so only the end event is handled; the callback stays
     * registered until stopAnimations clears it.
     */
    private fun AnimatedVectorDrawableCompat.doOnEnd(onEnd: () -> Unit) {
        registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                onEnd()
            }
        })
    }

    private fun showRemoveCard() {
        // Animates the switch from the approved state to the remove-card prompt
        val context = context ?: return
        val transition = TransitionInflater.from(context)
                .inflateTransition(R.transition.payment_remove_card_enter)
        // Must run before the text and visibility changes below, so the transition records the old
        // layout and animates to the new one.
        TransitionManager.beginDelayedTransition(rootView, transition)

        val animation = R.drawable.payment_remove_card_animation
        RepeatableAnimatedVectorDrawable(icon, animation).start()
        title.text = getString(R.string.remove_card_text)
        subTitle.visibility = View.VISIBLE
        subTitle.text = getString(R.string.payment_approved_text)
    }

    private fun stopAnimations() {
        // Callbacks are cleared before stop so that stopping cannot fire the end callback, which
        // could call showRemoveCard during teardown.
        transactionApprovedAnimation?.clearAnimationCallbacks()
        transactionApprovedAnimation?.stop()
    }

    override fun onApproved(state: PaymentViewModel.State.Approved) {
        val context = context ?: return
        // Only a GratuityInfo.Value counts. For example, an amount of 150 selects the thank-you
        // drawable and shows the subtitle, while any other gratuity or an amount of 0 selects the
        // approved drawable and hides the subtitle.
        val amount = (state.info.gratuity as? GratuityInfo.Value)?.amount ?: 0L

        val transitionType = if (amount > 0) {
            activity?.theme?.obtainResourceId(R.attr.contrast_drawable_thankyou)
        } else {
            activity?.theme?.obtainResourceId(R.attr.contrast_drawable_approved)
        }

        // Runs only when the theme attribute resolved; with no activity the icon is left as the
        // layout set it.
        transitionType?.let { themedDrawableId ->
            if (context.theme.isHighContrast) {
                // A static icon has no end event, so the approved state counts as finished
                // immediately, letting the check below show a removal prompt that was already
                // requested.
                approvedAnimationEnded = true
                icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        themedDrawableId,
                        activity?.theme
                    )
                )
            } else {
                transactionApprovedAnimation =
                    AnimatedVectorDrawableCompat.create(context, themedDrawableId)
                transactionApprovedAnimation?.let {
                    it.doOnEnd {
                        // If onWaitingCardRemoval arrived while the animation was running, the
                        // prompt is shown here instead.
                        approvedAnimationEnded = true
                        if (shouldShowRemoveCard) {
                            showRemoveCard()
                        }
                    }

                    icon.setImageDrawable(it)
                    // Starts the animation 400 ms after the drawable is set, so its end, and any
                    // prompt that follows it, comes at least that late.
                    icon.postDelayed({
                        it.start()
                    }, 400)
                }
            }
        }

        title.text = getString(R.string.payment_approved_text)

        subTitle.setVisibilityVisibleOrGone(amount > 0)
        subTitle.text = getString(R.string.payment_tips_thankyou_text)

        // Covers a removal request that arrived before onApproved when the high-contrast path has
        // already marked the state finished.
        if (approvedAnimationEnded && shouldShowRemoveCard) {
            showRemoveCard()
        }

        // Releases the enter transition held in onCreate; without this call it would start only
        // when the one-second timeout expires.
        startPostponedEnterTransition()
    }

    override fun onWaitingCardRemoval(state: PaymentViewModel.State.WaitingCardRemoval) {
        // Keeping the earlier value stops repeated removal states from running showRemoveCard
        // again. If the approved state is not finished yet, the end callback or onApproved shows
        // the prompt later.
        val alreadyRequested = shouldShowRemoveCard
        shouldShowRemoveCard = true
        if (approvedAnimationEnded && !alreadyRequested) {
            showRemoveCard()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hold the enter transition for up to one second
        postponeEnterTransition(1L, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.payment_fragment_transaction_approved, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view.findViewById(R.id.payment_approved_transaction_root)
        icon = view.findViewById(R.id.payment_reader_approved_icon)
        title = view.findViewById(R.id.payment_reader_approved_title)
        subTitle = view.findViewById(R.id.payment_reader_thankyou_title)
    }

    override fun onDetaching() {
        super.onDetaching()
        stopAnimations()
    }

    /**
     * Stops the animations before super, so they are halted while the view hierarchy is still in
     * place.
     */
    override fun onDestroyView() {
        stopAnimations()
        super.onDestroyView()
    }

    /**
     * The companion is itself a no-argument function returning a new fragment, so it can be passed
     * wherever such a factory is expected.
     */
    companion object Factory : () -> TransactionApprovedFragment {
        override fun invoke(): TransactionApprovedFragment {
            return TransactionApprovedFragment()
        }
    }
}
