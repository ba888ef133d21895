/*
 * Shows the payment-approved screen and then switches it to a remove-card prompt. onApproved picks
 * a thank-you or an approved icon, depending on whether a positive gratuity exists, and starts the
 * fragment's postponed enter transition. The remove-card view appears only once two flags are both
 * set: shouldShowRemoveCard, set by onWaitingCardRemoval, and approvedAnimationFinished, set when
 * the icon animation ends or at once in high contrast. Whichever of those events comes last calls
 * showRemoveCard. stopAnimations removes the end callback on detach or view destruction.
 */
package com.zalsavel.payments.android.ui.payment.ondevice

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import com.zalsavel.android.tipping.ui.utils.isHighContrast
import com.zalsavel.payments.android.models.payment.PaymentViewModel
import com.zalsavel.payments.android.payment.GratuityInfo
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.payment.PaymentFragment
import com.zalsavel.payments.android.ui.util.RepeatableAnimatedVectorDrawable
import com.zalsavel.payments.android.ui.util.obtainResourceId
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import android.os.Bundle
import java.util.concurrent.TimeUnit

internal class TransactionApprovedFragment : PaymentFragment() {
    /**
     * The companion is itself a no-argument function type, so calling Factory() builds a new
     * fragment.
     */
    companion object Factory : () -> TransactionApprovedFragment {
        override fun invoke() = TransactionApprovedFragment()
    }

    /**
     * Set when card removal is requested, which may happen before the approval animation has
     * ended.
     */
    private var shouldShowRemoveCard: Boolean = false

    private var approvedAnimationFinished: Boolean = false

    private var transactionApprovedAnimation: AnimatedVectorDrawableCompat? = null

    private lateinit var rootView: ViewGroup
    private lateinit var title: TextView
    private lateinit var subTitle: TextView
    private lateinit var icon: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.payment_fragment_transaction_approved, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition waits for onApproved to call startPostponedEnterTransition, or for
        // one second if that never happens.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootView = view.findViewById(R.id.payment_approved_transaction_root)
        icon = view.findViewById(R.id.payment_reader_approved_icon)
        title = view.findViewById(R.id.payment_reader_approved_title)
        subTitle = view.findViewById(R.id.payment_reader_thankyou_title)
    }

    private fun AnimatedVectorDrawableCompat.doOnEnd(onEnd: () -> Unit) {
        registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                onEnd()
            }
        })
    }

    override fun onApproved(state: PaymentViewModel.State.Approved) {
        val context = context ?: return
        // A gratuity of 150 stays 150, while 0, a negative value or a non-Value gratuity becomes
        // null. Null selects the approved icon and hides the subtitle.
        val tips = state.info.gratuity.let { if (it is GratuityInfo.Value) it.amount else 0L }.takeIf { it > 0 }
        val approvedAnimation = if (tips != null) {
            activity?.theme?.obtainResourceId(R.attr.contrast_drawable_thankyou)
        } else {
            activity?.theme?.obtainResourceId(R.attr.contrast_drawable_approved)
        }
        // If no resource id is obtained, for example when activity is null, the icon is left
        // unchanged but the texts are still set.
        if (approvedAnimation != null) {
            if (context.theme.isHighContrast) {
                icon.setImageDrawable(ResourcesCompat.getDrawable(resources, approvedAnimation, activity?.theme))
                // High contrast shows a static drawable, so it counts as finished at once and a
                // later onWaitingCardRemoval shows remove-card straight away.
                approvedAnimationFinished = true
            } else {
                val animatedObject = AnimatedVectorDrawableCompat.create(context, approvedAnimation).also {
                    // Kept so stopAnimations can remove the callback and stop this drawable later.
                    transactionApprovedAnimation = it
                }
                animatedObject?.apply {
                    // The callback is registered before start, so the end of this run is always
                    // observed.
                    doOnEnd {
                        approvedAnimationFinished = true
                        if (shouldShowRemoveCard) {
                            showRemoveCard()
                        }
                    }
                    icon.setImageDrawable(this)

                    // start the animation after a short delay
                    icon.postDelayed({
                        start()
                    }, 400)
                }
            }
        }
        title.text = getString(R.string.payment_approved_text)
        subTitle.setVisibilityVisibleOrGone(tips?.let { true } ?: false)
        subTitle.text = getString(R.string.payment_tips_thankyou_text)

        // Runs even when no icon was set, so the postponed transition is not left waiting for its
        // timeout.
        startPostponedEnterTransition()
    }

    override fun onWaitingCardRemoval(state: PaymentViewModel.State.WaitingCardRemoval) {
        // If the animation is still running, the end callback checks this flag and shows
        // remove-card then.
        shouldShowRemoveCard = true
        if (approvedAnimationFinished) {
            showRemoveCard()
        }
    }

    private fun showRemoveCard() {
        val context = context ?: return
        val transition = TransitionInflater.from(context)
                .inflateTransition(R.transition.payment_remove_card_enter)

        // Started before the view changes below, so those changes are animated by the inflated
        // transition.
        TransitionManager.beginDelayedTransition(rootView, transition)

        RepeatableAnimatedVectorDrawable(icon, R.drawable.payment_remove_card_animation)
                .start()
        title.text = getString(R.string.remove_card_text)

        // Forced visible because onApproved may have hidden the subtitle when there was no
        // gratuity.
        subTitle.visibility = View.VISIBLE
        subTitle.text = getString(R.string.payment_approved_text)
    }

    private fun stopAnimations() {
        // Callbacks are removed before stop, so the doOnEnd handler is no longer registered when
        // the drawable stops.
        transactionApprovedAnimation?.clearAnimationCallbacks()
        transactionApprovedAnimation?.stop()
    }

    override fun onDetaching() {
        super.onDetaching()
        stopAnimations()
    }

    override fun onDestroyView() {
        // Runs before super so the drawable is stopped while the views still exist.
        stopAnimations()
        super.onDestroyView()
    }
}
