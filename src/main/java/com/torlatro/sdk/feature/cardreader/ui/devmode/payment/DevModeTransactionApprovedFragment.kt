/*
 * Shows the approved-transaction screen of the dev-mode payment flow. The layout is inflated in
 * onCreateView and its views are bound in onViewCreated. After that, a caller uses
 * updateApprovedViews to pick and start an animated icon and set the texts, and onDestroyView
 * stops that animation.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.sdk.feature.cardreader.ui.R

class DevModeTransactionApprovedFragment : Fragment() {

    private lateinit var rootView: ViewGroup
    private lateinit var icon: ImageView
    private lateinit var title: TextView
    private lateinit var subTitle: TextView
    /**
     * Kept so onDestroyView can stop whichever animation updateApprovedViews last created; null
     * until then.
     */
    private var transactionApprovedAnimation: AnimatedVectorDrawableCompat? = null

    private fun stopAnimations() {
        transactionApprovedAnimation?.apply {
            clearAnimationCallbacks()
            stop()
        }
    }

    override fun onDestroyView() {
        stopAnimations()
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.payment_fragment_transaction_approved, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view.findViewById(R.id.payment_approved_transaction_root)
        icon = view.findViewById(R.id.payment_reader_approved_icon)
        title = view.findViewById(R.id.payment_reader_approved_title)
        subTitle = view.findViewById(R.id.payment_reader_thankyou_title)
    }

    /**
     * Must be called after onViewCreated, because it writes to the lateinit views; it returns
     * without changes when the fragment has no context.
     */
    fun updateApprovedViews(gratuityAmount: Long?) {
        val context = context ?: return
        // Example: a gratuity of 300 gives the heart animation and a visible thank-you subtitle,
        // while null or 0 gives the tick and hides the subtitle.
        val isTippingGratuityPayment = gratuityAmount != null && gratuityAmount > 0
        transactionApprovedAnimation = AnimatedVectorDrawableCompat.create(
            context,
            if (isTippingGratuityPayment) {
                R.drawable.payment_reader_heart
            } else {
                R.drawable.payment_reader_tick_animated
            }
        )
        transactionApprovedAnimation?.also { animationDrawable ->
            icon.setImageDrawable(animationDrawable)
            // The animation is delayed 400 ms after the drawable is set on the icon.
            icon.postDelayed({ animationDrawable.start() }, 400)
        }
        title.text = getString(R.string.payment_approved_text)
        subTitle.setVisibilityVisibleOrGone(isTippingGratuityPayment)
        subTitle.text = getString(R.string.payment_tips_thankyou_text)
    }
}
