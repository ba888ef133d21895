/*
 * Checks a transaction against payment method configurations and returns Ok, or Failed carrying
 * the failure reason.
 */
package com.torlatro.sdk.feature.cardreader.payment

interface PaymentMethodValidator {

    fun validate(
        transactionInfo: TransactionInfo,
        configs: List<PaymentMethodConfiguration>,
    ): Result

    sealed class Result {
        object Ok : Result()

        class Failed(val reason: TransactionFailureReason) : Result()
    }
}
