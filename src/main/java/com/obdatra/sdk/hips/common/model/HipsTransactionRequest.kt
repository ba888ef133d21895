package com.obdatra.sdk.hips.common.model

import java.io.Serializable

/**
 * Subclasses are Serializable, so a request can travel as a single value. Every property type must
 * therefore be serializable too. A `when` over this class has to cover all four subclasses.
 */
sealed class HipsTransactionRequest : Serializable {
    /**
     * This is the model for single payment
     * @property amountInCents amount for the payment
     * @property vatInCents tax in the purchase
     * @property cashbackInCents cashback amount
     * @property reference reference for the purchase
     * @property cashierToken token for the cashier
     * @property metadata1 transaction custom data1
     * @property metadata2 transaction custom data2
     * @property webHook transaction url were response will be posted
     * @property isOfflinePayment true for offline payment otherwise false
     * @property employeeNumber employee number
     * @property transactionType for transaction types
     * @property isTestMode true set app in test mode otherwise false
     * @property tipFlowType tip flow type
     * @property currencyIso currency ISO code
     */
    data class Payment(
        val amountInCents: Int = 0,
        val vatInCents: Int = 0,
        val cashbackInCents: Int = 0,
        val reference: String,
        val employeeNumber: String = "",
        val cashierToken: String? = null,
        val metadata1: String? = null,
        val metadata2: String? = null,
        val webHook: String? = null,
        val currencyIso: String,
        val tipFlowType: TipFlowType,
        val transactionType: TransactionType,
        val isOfflinePayment: Boolean,
        val isTestMode: Boolean
    ) : HipsTransactionRequest() {
        /**
         * Amount including cashback
         */
        fun getTotalAmountInCents() = amountInCents + cashbackInCents
    }

    /**
     * This is a plain object, so deserializing it gives a new instance. Test it with `is
     * OfflineBatch` rather than by identity or equality.
     */
    object OfflineBatch: HipsTransactionRequest()

    /**
     * This is the model for refund payment
     * @property amountInCents for partial refund, it is optional to consider
     * @property transactionId transaction ID is required for refund
     * @property isTestMode true set app in test mode otherwise false
     */
    data class Refund(
        val amountInCents: Int? = null,
        val transactionId: String,
        val isTestMode: Boolean
    ) : HipsTransactionRequest()

    /**
     * This is the model for capture payment
     * @property amountInCents for partial capture, it is optional to consider
     * @property transactionId transaction ID is required for capture
     * @property isTestMode true set app in test mode otherwise false
     */
    data class Capture(
        val amountInCents: Int? = null,
        val transactionId: String,
        val isTestMode: Boolean
    ) : HipsTransactionRequest()
}
