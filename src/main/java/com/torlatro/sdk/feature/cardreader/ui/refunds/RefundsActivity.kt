/*
 * Shows a refund confirmation screen for a card payment and reports the outcome to the SDK host.
 * The fragment resolves its refund action and card reader feature lazily from sdkViewModel. It
 * starts RefundsViewModel in onStart with the feature's refundsManager and sends a Stop intent in
 * onStop. Every state from the view model passes through one observer: WaitingConfirmation fills
 * the header and footer and enables the confirm button, Refunding disables it, and Completed,
 * Failed or RetrievePaymentFailed finish the SDK with a RefundResult. The nested, deprecated
 * IntentBuilder returns an intent produced from a CardReaderAction.Refund.
 */
package com.torlatro.sdk.feature.cardreader.ui.refunds

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.torlatro.sdk.commons.util.DevMode
import com.torlatro.sdk.core.error.TorlatroThrowable
import com.torlatro.sdk.feature.cardreader.models.refunds.PaymentRefundsViewModel
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.devmode.refund.DevModeCardRefundActivity
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency
import com.torlatro.sdk.feature.cardreader.ui.util.getDingbatForCardType
import com.torlatro.sdk.features.refund
import com.torlatro.sdk.ui.TorlatroFragment
import java.text.DateFormat
import java.util.Currency
import java.util.Date

class RefundsActivity : TorlatroFragment() {

    /**
     * Obtained with activityViewModels, so it is scoped to the host activity and its state
     * outlives this fragment's view.
     */
    private val viewModel by activityViewModels<RefundsViewModel>()

    /**
     * Resolved on first access, which normally happens in onStart when viewModel.start is called;
     * any other action type throws IllegalArgumentException there, before the view model is
     * started.
     */
    private val action: CardAction.CardRefund by lazy {
        sdkViewModel.action as? CardAction.CardRefund
            ?: throw IllegalArgumentException("The Action must be of type CardRefund")
    }

    /**
     * Only a TorlatroThrowable thrown while reading the feature becomes IllegalArgumentException. A
     * feature of another type fails the cast with ClassCastException.
     */
    private val feature: CardReaderFeature by lazy {
        try {
            sdkViewModel.feature as CardReaderFeature
        } catch (throwable: TorlatroThrowable) {
            throw IllegalArgumentException("The feature can't be found")
        }
    }

    private lateinit var toolbar: Toolbar
    private lateinit var taxDescTextView: TextView
    private lateinit var taxAmountTextView: TextView
    private lateinit var amountTextView: TextView
    private lateinit var amountDescTextView: TextView

    private lateinit var confirmRefundButton: Button
    private lateinit var dateInfoContainer: View
    private lateinit var cardInfoContainer: View
    private lateinit var receiptInfoContainer: View

    /**
     * One observer handles every state. States not listed fall to else and change nothing on
     * screen, but they still update the back-navigation flag below.
     */
    private val observer = Observer<PaymentRefundsViewModel.State> { state ->
        when (state) {
            is PaymentRefundsViewModel.State.WaitingConfirmation -> onWaitingConfirmation(state.refundInfo)
            is PaymentRefundsViewModel.State.Refunding -> onRefunding()
            is PaymentRefundsViewModel.State.Failed -> onFailed(state)
            is PaymentRefundsViewModel.State.RetrievePaymentFailed -> onRetrievePaymentFailed(state)
            is PaymentRefundsViewModel.State.Completed -> onCompleted(state)
            else -> Unit
        }
        // Back navigation is allowed in every state except Refunding, so the screen can't be left
        // while a refund is in progress.
        isBackButtonEnabled = state !is PaymentRefundsViewModel.State.Refunding
    }

    private var refundInfo: RefundInfo? = null
    /**
     * Starts false, so back presses are ignored until the observer has delivered a first state.
     */
    private var isBackButtonEnabled = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.refunds_activity, container, false)

    /**
     * This is where action and feature are first read, so a wrong action or feature type fails
     * here; start runs again each time the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        viewModel.start(action, feature.refundsManager)
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the start call in onStart, so every start is followed by a Stop intent when
        // the fragment leaves the started state.
        viewModel.viewIntent(PaymentRefundsViewModel.ViewIntent.Stop)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        taxDescTextView = view.findViewById(R.id.refunds_tax)
        taxAmountTextView = view.findViewById(R.id.refunds_tax_amount)
        amountTextView = view.findViewById(R.id.refunds_amount)
        amountDescTextView = view.findViewById(R.id.refunds_amount_description)
        confirmRefundButton = view.findViewById(R.id.refunds_button_confirm)
        dateInfoContainer = view.findViewById(R.id.refunds_info_container_date)
        cardInfoContainer = view.findViewById(R.id.refunds_info_container_card)
        receiptInfoContainer = view.findViewById(R.id.refunds_info_container_receipt)
        toolbar = view.findViewById(R.id.toolbar)

        // Shows the fetching message before any state arrives; it must run after
        // amountDescTextView is bound above.
        prepareFetching()

        // Stays disabled until onWaitingConfirmation enables it, so Confirm can't be sent before
        // the refund info is shown.
        confirmRefundButton.isEnabled = false
        confirmRefundButton.setOnClickListener {
            // Each click sends a new Confirm intent; the button is disabled again once the view
            // model reports Refunding.
            viewModel.viewIntent(PaymentRefundsViewModel.ViewIntent.Confirm())
        }

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Observing with viewLifecycleOwner ties delivery to this view, so the lateinit views
        // bound above are ready before any state is handled.
        viewModel.state.observe(viewLifecycleOwner, observer)

        // System back goes through the same check as the toolbar button. The callback stays
        // enabled, so it consumes every back press, and back does nothing while the flag is false.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            onBackPressed()
        }
    }

    /**
     * Shared by the toolbar and system back; it finishes without a result argument.
     */
    private fun onBackPressed() {
        if (isBackButtonEnabled) {
            sdkViewModel.finish()
        }
    }

    private fun onCompleted(state: PaymentRefundsViewModel.State.Completed) {
        Log.d("####", "Refund succeeded -> $state")
        Log.d("####", "Refund succeeded -> ${state.payload}")
        Log.d("####", "Refund succeeded -> ${state.refundInfo}")
        // The payload reaches the host only through this finish call; the log lines above just
        // print the state.
        sdkViewModel.finish(RefundResult.Completed(state.payload))
    }

    private fun onFailed(state: PaymentRefundsViewModel.State.Failed) {
        Log.d("####", "Error refund failed -> $state")
        Log.d("####", "Error refund failed -> ${state.reason}")
        Log.d("####", "Error refund failed -> ${state.refundInfo}")
        // The view model already reports a RefundFailureReason, so it is passed on unchanged.
        sdkViewModel.finish(RefundResult.Failed(state.reason))
    }

    private fun onFetching() {
        confirmRefundButton.setText(R.string.refunds_confirm_button_please_wait)
        confirmRefundButton.isEnabled = false
    }

    /**
     * Gives the button the same wait label and disabled state as onFetching.
     */
    private fun onRefunding() {
        confirmRefundButton.setText(R.string.refunds_confirm_button_please_wait)
        confirmRefundButton.isEnabled = false
    }

    private fun onRetrievePaymentFailed(state: PaymentRefundsViewModel.State.RetrievePaymentFailed) {
        // Maps each retrieval failure to the RefundFailureReason of the same name and keeps its
        // description. The when is used as an expression and has no else, so a new failure subtype
        // won't compile until it is mapped here.
        sdkViewModel.finish(
            RefundResult.Failed(
                when (val reason = state.reason) {
                    is RetrieveCardPaymentFailureReason.NetworkError -> RefundFailureReason.NetworkError(reason.description)
                    is RetrieveCardPaymentFailureReason.NotAuthorized -> RefundFailureReason.NotAuthorized(reason.description)
                    is RetrieveCardPaymentFailureReason.NotFound -> RefundFailureReason.NotFound(reason.description)
                    is RetrieveCardPaymentFailureReason.TechnicalError -> RefundFailureReason.TechnicalError(reason.description)
                }
            )
        )
    }

    /**
     * Tax amount and receipt number come from the action, not from refundInfo. For a CardRefund
     * action that is not a CardReaderAction.Refund, both are null, which hides the tax row and the
     * receipt row.
     */
    private fun onWaitingConfirmation(refundInfo: RefundInfo) {
        // amount is the refund amount and refundedAmount is the original payment amount; for
        // example, a refund of 500 on a 2000 payment shows 500 as the large figure and both values
        // in the description.
        prepareHeader(
            currency = refundInfo.cardPayment.currency,
            amount = refundInfo.amount,
            refundedAmount = refundInfo.cardPayment.amount,
            taxAmount = taxAmount,
        )
        prepareFooter(
            refundInfo.cardPayment.date,
            refundInfo.cardPayment.panLastDigits,
            refundInfo.cardPayment.cardType,
            receiptNumber
        )

        confirmRefundButton.setText(R.string.refunds_confirm_button)
        confirmRefundButton.isEnabled = true
    }

    private fun prepareFetching() {
        amountDescTextView.setText("Fetching transaction information")
    }

    /**
     * Each optional row is either filled through addInfoItem or set to GONE, so a null value
     * removes the row instead of leaving it empty.
     */
    private fun prepareFooter(date: Date?, cardLastDigits: String?, cardType: String?, receiptNumber: String?) {
        val theme = requireActivity().theme
        if (date != null) {
            // Uses a LONG date style with a SHORT time style in the default locale.
            val dateFormat =
                DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
            val icon = VectorDrawableCompat.create(resources, R.drawable.otto_icon_symbols_date_m, theme)
            val title = getString(R.string.refunds_date)
            val content = dateFormat.format(date)
            addInfoItem(dateInfoContainer, icon, null, title, content)
        } else {
            dateInfoContainer.visibility = View.GONE
        }

        if (cardLastDigits != null) {
            val icon = VectorDrawableCompat.create(resources, R.drawable.otto_icon_symbols_card_m, theme)
            // The card icon comes from getDingbatForCardType on the nullable cardType, and the
            // same type string becomes the icon's content description.
            val cardIcon = VectorDrawableCompat.create(resources, cardType.getDingbatForCardType(), theme)
            val description = DrawableWithDescription(cardType, cardIcon)
            val title = getString(R.string.refunds_card)
            // Only the stored last digits are shown, after four bullets; for example, 1234 is
            // shown as •••• 1234.
            val content = "•••• $cardLastDigits"
            addInfoItem(cardInfoContainer, icon, description, title, content)
        } else {
            cardInfoContainer.visibility = View.GONE
        }

        if (receiptNumber != null) {
            val icon = VectorDrawableCompat.create(resources, R.drawable.otto_icon_symbols_receipt_m, theme)
            val title = getString(R.string.refunds_receipt_number)
            addInfoItem(receiptInfoContainer, icon, null, title, receiptNumber)
        } else {
            receiptInfoContainer.visibility = View.GONE
        }
    }

    /**
     * Both Long amounts are passed unchanged to formatCurrency with the payment's currency.
     */
    private fun prepareHeader(currency: Currency, amount: Long, refundedAmount: Long, taxAmount: Long?) {
        val amountText = formatCurrency(currency, amount)
        val refundedAmountText = formatCurrency(currency, refundedAmount)
        amountTextView.text = amountText
        // The description string holds two %@ placeholders, filled in order with the bolded refund
        // amount and then the payment amount. replaceFirst treats %@ as a regex that matches
        // literally, and fromHtml renders the bold tags.
        amountDescTextView.text = HtmlCompat.fromHtml(
            getString(R.string.refunds_amount_description)
                .replaceFirst("%@", "<b>$amountText</b>")
                .replaceFirst("%@", "<b>$refundedAmountText</b>"),
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )

        // The tax label and its value are shown together or hidden together.
        if (taxAmount != null) {
            taxAmountTextView.text = formatCurrency(currency, taxAmount)
            taxAmountTextView.visibility = View.VISIBLE
            taxDescTextView.visibility = View.VISIBLE
        } else {
            taxAmountTextView.visibility = View.GONE
            taxDescTextView.visibility = View.GONE
        }
    }

    /**
     * Fills one of the three row containers, each of which is expected to hold the same four child
     * ids. It makes the row visible again, because the same container may have been set to GONE by
     * an earlier state.
     */
    private fun addInfoItem(
        itemView: View,
        leftIcon: Drawable?,
        rightIcon: DrawableWithDescription?,
        text: String,
        content: String
    ) {
        val startIcon = itemView.findViewById<ImageView>(R.id.refunds_info_item_icon_start)
        val endIcon = itemView.findViewById<ImageView>(R.id.refunds_info_item_icon_end)
        val titleView = itemView.findViewById<TextView>(R.id.refunds_info_item_title)
        val contentView = itemView.findViewById<TextView>(R.id.refunds_info_item_content)
        itemView.visibility = View.VISIBLE
        titleView.text = text
        contentView.text = content
        startIcon.setImageDrawable(leftIcon)
        endIcon.setImageDrawable(rightIcon?.icon)
        endIcon.contentDescription = rightIcon?.contentDescription
        // Only the card row passes an end icon; every other row passes null, so the end icon is
        // hidden there.
        endIcon.visibility = if (rightIcon == null) View.GONE else View.VISIBLE
    }

    /**
     * Pairs an end icon with its accessibility text for addInfoItem.
     */
    data class DrawableWithDescription(val contentDescription: String?, val icon: Drawable?)
    /**
     * These getters read the action each time they are used and yield null unless the action is a
     * CardReaderAction.Refund.
     */
    private val receiptNumber: String? get() = (action as? CardReaderAction.Refund)?.receiptNumber
    private val taxAmount: Long? get() = (action as? CardReaderAction.Refund)?.taxAmount

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated way to create intent for the SDK, use Actions instead.", ReplaceWith("CardReaderAction.Refund().refund(context)", "com.torlatro.sdk.feature.cardreader.ui.CardReaderAction", "com.torlatro.sdk.refund"), DeprecationLevel.WARNING)
    public class IntentBuilder(private val context: Context) {
        private var refundAmount: Long? = null
        private var cardPayment: CardPaymentPayload? = null
        private var reference: TransactionReference? = null
        private var verifyToolbarColor = Int.MIN_VALUE
        private var receiptNumber: String? = null
        private var taxAmount: Long? = null

        /**
         * Chooses DevModeCardRefundActivity when DevMode is enabled; the check is made each time
         * the getter runs.
         */
        private val intentActivityClazz: Class<out TorlatroFragment>
            get() = if (DevMode.isEnabled()) DevModeCardRefundActivity::class.java else RefundsActivity::class.java

        /**
         * cardPayment and reference are required and throw IllegalArgumentException when missing;
         * every other setter is optional.
         */
        fun build(): Intent {
            val cardPayment = this.cardPayment
                ?: throw IllegalArgumentException("Card payment must be specified")
            val reference = this.reference
                ?: throw IllegalArgumentException("Reference must be specified")

            // When no refundAmount was set, the full payment amount is used; for example, a 2000
            // payment with no refundAmount refunds 2000.
            val info = RefundInfo.Builder(cardPayment)
                .reference(reference)
                .amount(refundAmount ?: cardPayment.amount)
                .build()

            // The legacy intent with extras is still assembled, but the returned intent comes from the action
            Intent(context, intentActivityClazz).apply {
                putExtra(REQUEST_EXTRA_REFUND_INFO, info)
                putExtra(REQUEST_EXTRA_TAX_AMOUNT, taxAmount ?: -1L)
                putExtra(REQUEST_EXTRA_RECEIPT_NUMBER, receiptNumber)
                putExtra(REQUEST_EXTRA_VERIFY_TOOLBAR_COLOR, verifyToolbarColor)
            }
            // The returned intent is built from the action, using the chosen refund amount (or the
            // payment's full amount) and its referenceId.
            return CardReaderAction.Refund(
                refundReference = reference,
                amount = refundAmount ?: cardPayment.amount,
                paymentReferenceId = cardPayment.transactionReference,
                taxAmount = taxAmount,
                receiptNumber = receiptNumber,
            ).refund(context)
        }

        /**
         * Each setter returns the builder through apply, so calls can be chained in any order
         * before build.
         */
        fun cardPayment(value: CardPaymentPayload) = apply { cardPayment = value }
        fun reference(value: TransactionReference) = apply { reference = value }
        fun refundAmount(value: Long) = apply { refundAmount = value }
        fun taxAmount(value: Long) = apply { taxAmount = value }
        fun receiptNumber(value: String?) = apply { receiptNumber = value }
        fun toolbarColor(value: Int) = apply { verifyToolbarColor = value }
    }

    /**
     * Extra keys used for the intent assembled in build.
     */
    companion object {
        const val REQUEST_EXTRA_REFUND_INFO = "RefundsActivity::Request::CardPayment"
        const val REQUEST_EXTRA_VERIFY_TOOLBAR_COLOR = "RefundsActivity::Request::VerifyToolbarColor"
        const val REQUEST_EXTRA_TAX_AMOUNT = "RefundsActivity::Request::TaxAmount"
        const val REQUEST_EXTRA_RECEIPT_NUMBER = "RefundsActivity::Request::ReceiptNumber"
    }
}
