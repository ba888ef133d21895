/*
 * Shows the dev-mode approved-payment screen, animating a heart or a tick. onViewCreated binds the
 * views that updateApprovedViews later fills, and onDestroyView stops any animation it started.
 */
package com.zalsavel.payments.android.ui.devmode.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.zalsavel.payments.android.ui.R
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone

class DevModeTransactionApprovedFragment : Fragment() {
    private var transactionApprovedAnimation: AnimatedVectorDrawableCompat? = null
    private lateinit var rootView: ViewGroup
    private lateinit var icon: ImageView
    private lateinit var title: TextView
    private lateinit var subTitle: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.payment_fragment_transaction_approved, container, false)

    /**
     * Clears callbacks and stops the drawable before the view is torn down.
     */
    override fun onDestroyView() {
        stopAnimations()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view.findViewById(R.id.payment_approved_transaction_root)
        icon = view.findViewById(R.id.payment_reader_approved_icon)
        title = view.findViewById(R.id.payment_reader_approved_title)
        subTitle = view.findViewById(R.id.payment_reader_thankyou_title)
    }

    private fun stopAnimations() {
        transactionApprovedAnimation?.clearAnimationCallbacks()
        transactionApprovedAnimation?.stop()
    }

    /**
     * Must run after onViewCreated, since it uses the lateinit views, and does nothing while the
     * fragment has no context. A gratuity of 300 picks the heart and shows the thank-you subtitle,
     * while null or 0 picks the tick and hides it.
     */
    fun updateApprovedViews(gratuityAmount: Long?) {
        context?.let { context ->
            val showGratuity = gratuityAmount != null && gratuityAmount > 0
            transactionApprovedAnimation = AnimatedVectorDrawableCompat.create(
                context, if (showGratuity) R.drawable.payment_reader_heart else R.drawable.payment_reader_tick_animated
            )

            transactionApprovedAnimation?.let { drawable ->
                icon.setImageDrawable(drawable)
                // The animation starts 400 ms after the drawable is set, through the icon's
                // message queue.
                icon.postDelayed({
                    drawable.start()
                }, 400)
            }
            title.text = getString(R.string.payment_approved_text)
            subTitle.setVisibilityVisibleOrGone(showGratuity)
            subTitle.text = getString(R.string.payment_tips_thankyou_text)
        }
    }
}
