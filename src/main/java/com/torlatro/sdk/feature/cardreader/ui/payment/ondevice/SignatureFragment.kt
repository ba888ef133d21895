/*
 * Shows the on-device signature step of a card payment: the layout is inflated, views are bound in
 * onViewCreated, and they are filled when the view model's RequireSignature state reaches
 * onRequireSignature. The enter transition is postponed in onCreate and released once that state
 * has been bound, so the screen appears with its text already set. Content changes in the
 * signature widget toggle the Next and Clear controls. Clear wipes the drawing and reports an
 * analytics event built from the last state, while Next hands the captured signature to the view
 * model as an upload intent.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.content.Context
import android.graphics.Shader
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.models.view.SignatureView
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency
import com.torlatro.sdk.feature.cardreader.ui.util.getDingbatForCardType
import java.util.concurrent.TimeUnit

class SignatureFragment : PaymentFragment() {
    private lateinit var cardLastDigitsTextView: TextView
    private lateinit var signatureMerchantNameTextView: TextView
    private lateinit var signatureView: SignatureView
    private lateinit var signatureAmountTextView: TextView
    private var erasedSignatureEvent: InternalAnalyticsReporter.Event.ErasedSignature? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If onRequireSignature never runs, the framework starts the transition anyway after this
        // one-second timeout.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.payment_fragment_signature, container, false)

    override fun onRequireSignature(state: PaymentViewModel.State.RequireSignature) {
        signatureAmountTextView.text = formatCurrency(state.info.currency, state.info.amount)
        // The spoken description divides the amount by 100, treating it as minor units; for
        // example, 1250 becomes "12.5" followed by the currency.
        signatureAmountTextView.contentDescription = (state.info.amount / 100.0).toString() + " " + state.info.currency
        cardLastDigitsTextView.text = state.cardInfo.cardLastDigits
        cardLastDigitsTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            state.cardInfo.cardType.getDingbatForCardType(),
            0,
            0,
            0)
        cardLastDigitsTextView.contentDescription = "${state.cardInfo.cardType}, ${state.cardInfo.cardLastDigits}"
        signatureMerchantNameTextView.text = state.merchantInfo.publicName
        // The event is kept for the Clear handler; until the first state arrives it stays null,
        // and clearing then reports nothing.
        erasedSignatureEvent = InternalAnalyticsReporter.Event.ErasedSignature(
            state.info,
            state.cardReaderInfo)

        // Releases the transition postponed in onCreate, now that the views hold real data.
        startPostponedEnterTransition()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These lateinit fields are first assigned here, so onRequireSignature throws if it runs
        // before onViewCreated.
        this.signatureView = view.findViewById(R.id.payment_signature_widget)
        this.cardLastDigitsTextView = view.findViewById(R.id.signature_card_last_four_digits)
        this.signatureAmountTextView = view.findViewById(R.id.payment_signature_amount)
        this.signatureMerchantNameTextView = view.findViewById(R.id.payment_signature_merchant_name)

        (requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)?.announceText(getString(
            R.string.speech_signature_header))

        val signatureClearLabel = view.findViewById<TextView>(R.id.payment_signature_clear).apply {
            setOnClickListener {
                signatureView.clear()
                reportErasedSignatureEvent()
            }
            setAccessibleTouchTarget()
        }

        view.findViewById<ImageView>(R.id.payment_signature_arrow_back)
            .setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }

        val signatureNextButton = view.findViewById<Button>(R.id.payment_signature_next).apply {
            setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.UploadSignature(signatureView.signature)) }
        }

        // When isEmpty is true, Next and Clear are disabled and Clear is hidden with INVISIBLE,
        // which keeps its layout space so surrounding views do not shift.
        signatureView.setOnContentChangedListener { isEmpty ->
            signatureNextButton.isEnabled = !isEmpty
            signatureClearLabel.isEnabled = !isEmpty
            signatureClearLabel.visibility = if (isEmpty) View.INVISIBLE else View.VISIBLE
        }

        // The vector pattern is wrapped in a TileDrawable with REPEAT so it tiles across the
        // widget; the !! throws if the resource cannot be created.
        VectorDrawableCompat
            .create(resources, R.drawable.payment_signature_background_pattern, null)!!
            .let { TileDrawable(it, Shader.TileMode.REPEAT) }
            .let { signatureView.background = it }
    }

    /**
     * Stored as a lambda property and called like a method. The trailing let makes it return Unit
     * whether or not an event exists.
     */
    private val reportErasedSignatureEvent = {
        erasedSignatureEvent?.run {
            InternalDependencyHolder.instance.analyticsReporter.report(this)
        }.let { }
    }

    /**
     * The companion implements a no-argument function type, so it can be passed wherever a () ->
     * SignatureFragment factory is expected.
     */
    companion object Factory : () -> SignatureFragment {
        override fun invoke(): SignatureFragment = SignatureFragment()
    }
}
