/*
 * Maps a card payment method to a fixed path string for a supported Datecs reader model. It also
 * turns a PurchaseInfo into its first TransactionInfo once a PaymentConfiguration is chosen, and
 * declares the immutable TransactionInfo contract. The conversion seeds a TransactionInfoImpl with
 * the configuration's currency, no installment option and an unknown CVM. Later changes go through
 * markCanceled and the mutate overloads.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.Currency

/**
 * These three path strings are the only results paymentUrl can return, shared by every reader
 * model it accepts.
 */
private const val DATECS_PAYMENT_CHIP = "datecs/chip"
private const val DATECS_PAYMENT_SWIPE = "datecs/swipe"
private const val DATECS_PAYMENT_CONTACTLESS = "datecs/contactless"

/**
 * Chooses by reader model first, then by method. DatecsV3, DatecsV2, DatecsV1 and DatecsTouchV1
 * each map Chip, Swipe and Contactless to the same three strings; for example, Contactless on
 * DatecsV1 gives DATECS_PAYMENT_CONTACTLESS. Any other model throws IllegalArgumentException
 * whatever the method, so callers must handle that for other readers.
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
 * Currency comes from the configuration, not the purchase, and the configuration is also stored
 * whole. Installment option starts null and CVM Unknown, while card entry status and cancellation
 * take TransactionInfoImpl's defaults (None and false). Identity, amount, reference, gratuity,
 * accessibility mode and the flags are copied from the purchase.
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

/**
 * A purchase once its payment configuration is known: the currency and configuration it is paid
 * under, and what the payment has settled so far (installment, card entry, cardholder
 * verification, cancellation). Instances never change; each mutate gives a new one.
 */
sealed class TransactionInfo : PurchaseInfo() {

    abstract val currency: Currency

    abstract val paymentConfiguration: PaymentConfiguration

    abstract val installmentOption: InstallmentOption?

    abstract val cardEntryStatus: CardEntryStatus

    abstract val isCanceled: Boolean

    abstract val cvm: Cvm

    internal abstract fun markCanceled(): TransactionInfo

    internal abstract fun mutate(cvm: Cvm): TransactionInfo

    internal abstract fun mutate(option: InstallmentOption?): TransactionInfo

    internal abstract fun mutate(type: AccessibilityModeType, config: AccessibilityModeConfig): TransactionInfo

    internal abstract fun mutate(amount: Long, gratuity: GratuityInfo): TransactionInfo

    internal abstract fun mutate(status: CardEntryStatus): TransactionInfo

    internal abstract fun mutate(configuration: PaymentConfiguration): TransactionInfo
}
