/*
 * Defines the sealed family of card-reader actions that callers hand to the SDK, plus helpers that
 * read back their completed results. Every subtype is parcelable and reports the card reader
 * feature's ID, so one feature can route settings, transaction lookup, direct pairing, tipping
 * settings, payment and refund requests. Payment's secondary constructors turn public tipping
 * types into the internal configuration the primary constructor stores. The companion helpers take
 * a generic completed result and return it as the expected concrete type, or throw when it is
 * another kind.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.net.Uri
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.TippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.TippingStyle
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundResult
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.features.Information
import com.torlatro.sdk.ui.TorlatroResult
import kotlinx.parcelize.Parcelize
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

sealed class CardReaderAction : CardAction {
    /**
     * Declared once here so that every subtype reports the same feature ID without overriding it.
     */
    override val featureId = CardReaderFeature.Configuration.ID

    @Parcelize
    object Settings : CardReaderAction(), Information

    @Parcelize
    data class Transaction(
        val referenceId: String,
    ) : CardReaderAction(), com.torlatro.sdk.features.Transaction {

    }

    @Parcelize
    data class DirectPair(
        val uri: Uri,
    ) : CardReaderAction(), Information {

    }

    @Parcelize
    data class TippingSettings(
        val readerModel: ReaderModel,
        val marketUri: String? = null,
        val showRefundTipToggle: Boolean? = null,
    ) : CardReaderAction(), Information {
        /**
         * The no-argument constructor picks ReaderModel.DatecsV3 and leaves the market URI and
         * refund-tip toggle null.
         */
        constructor() : this(ReaderModel.DatecsV3)
    }

    companion object {
        /**
         * Returns the same object narrowed to CardPaymentResult.Completed; any other completed
         * payload, such as a RefundResult.Completed, throws IllegalArgumentException instead of
         * returning null.
         */
        @JvmStatic
        fun fromPaymentResult(result: TorlatroResult.Completed<*>): CardPaymentResult.Completed = when (result) {
            is CardPaymentResult.Completed -> result
            else -> throw IllegalArgumentException("Payload is not CardPaymentResult")
        }

        @JvmStatic
        fun fromRefundResult(result: TorlatroResult.Completed<*>): RefundResult.Completed = when (result) {
            is RefundResult.Completed -> result
            else -> throw IllegalArgumentException("Payload is not RefundResult")
        }

        @JvmStatic
        fun fromRetrieveTransactionResult(result: TorlatroResult.Completed<*>): RetrieveResult.Completed = when (result) {
            is RetrieveResult.Completed -> result
            else -> throw IllegalArgumentException("Payload is not RetrieveResult")
        }
    }

    /**
     * Defaults allow installments and set hasAlternatives to false.
     */
    @Parcelize
    data class Payment(
        override val reference: TransactionReference,
        override val amount: Long,
        override val tippingConfiguration: InternalTippingConfiguration? = null,
        override val enableInstallments: Boolean = true,
        override val hasAlternatives: Boolean = false,
    ) : CardReaderAction(),
        CardAction.CardPayment,
        com.torlatro.sdk.features.Payment {
        @JvmOverloads
        constructor(
            reference: TransactionReference,
            amount: Long,
            tippingConfiguration: TippingConfiguration? = null,
            enableInstallments: Boolean = true,
        ) : this(reference, amount, tippingConfiguration?.toInternalTippingConfiguration(), enableInstallments, false)

        /**
         * Converts the older TippingStyle through toTippingConfiguration and likewise forces
         * hasAlternatives to false.
         */
        @Deprecated("TippingStyle is deprecated, replaced with TippingConfiguration")
        @JvmOverloads
        constructor(
            reference: TransactionReference,
            amount: Long,
            tippingStyle: TippingStyle,
            enableInstallments: Boolean = true,
        ) : this(reference, amount, tippingStyle.toTippingConfiguration(), enableInstallments, false)
    }

    /**
     * Amount defaults to ActionUtils.FULL_REFUND, while the original payment reference, receipt
     * number and tax amount are optional and default to null.
     */
    @Parcelize
    data class Refund(
        override val refundReference: TransactionReference,
        override val amount: Long = ActionUtils.FULL_REFUND,
        override val paymentReferenceId: String? = null,
        val receiptNumber: String? = null,
        val taxAmount: Long? = null,
    ) : CardReaderAction(), CardAction.CardRefund, com.torlatro.sdk.features.Refund
}
