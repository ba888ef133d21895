package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

private const val DATECS_PAYMENT_CHIP = "datecs/chip"
private const val DATECS_PAYMENT_SWIPE = "datecs/swipe"
private const val DATECS_PAYMENT_CONTACTLESS = "datecs/contactless"

/**
 * All Datecs models listed share the same three paths, so adding a model here only needs another
 * branch. Any other model throws IllegalArgumentException, so check the model before calling.
 */
internal fun PaymentMethod.paymentUrl(model: ReaderModel): String {
    return when (model) {
        ReaderModel.DatecsV3 -> when (this) {
            PaymentMethod.Chip -> DATECS_PAYMENT_CHIP
            PaymentMethod.Swipe -> DATECS_PAYMENT_SWIPE
            PaymentMethod.Contactless -> DATECS_PAYMENT_CONTACTLESS
        }
        ReaderModel.DatecsV2 -> when (this) {
            PaymentMethod.Chip -> DATECS_PAYMENT_CHIP
            PaymentMethod.Swipe -> DATECS_PAYMENT_SWIPE
            PaymentMethod.Contactless -> DATECS_PAYMENT_CONTACTLESS
        }

        ReaderModel.DatecsV1,
        ReaderModel.DatecsTouchV1,
        -> {
            when (this) {
                PaymentMethod.Chip -> DATECS_PAYMENT_CHIP
                PaymentMethod.Swipe -> DATECS_PAYMENT_SWIPE
                PaymentMethod.Contactless -> DATECS_PAYMENT_CONTACTLESS
            }
        }
        else -> throw IllegalArgumentException("Unsupported reader model $model")
    }
}

/**
 * Currency comes from the configuration, not the purchase. Installment option and CVM start unset,
 * card entry starts as None, and the transaction starts not canceled.
 */
internal fun PurchaseInfo.toTransactionInfo(
    configuration: PaymentConfiguration,
): TransactionInfo =
    TransactionInfoImpl(
        id = id,
        amount = amount,
        currency = configuration.currency,
        reference = reference,
        paymentConfiguration = configuration,
        gratuity = gratuity,
        installmentOption = null,
        restartOnTimeout = restartOnTimeout,
        isInstalmentsEnabled = isInstalmentsEnabled,
        isAuthInFlowEnabled = isAuthInFlowEnabled,
        cvm = Cvm.Unknown,
        accessibilityMode = accessibilityMode,
    )
