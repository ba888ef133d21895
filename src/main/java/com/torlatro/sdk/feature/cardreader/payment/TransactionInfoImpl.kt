/*
 * Holds the concrete TransactionInfo, a value set only through its constructor whose every change
 * is made by building a whole new instance. Each override copies all fourteen fields from the
 * receiver and replaces just the ones its arguments name. A new constructor field with a default
 * must be passed in every copy, or copies will quietly reset it to that default. The accessibility
 * overload is the only one that derives a value instead of passing it through: it turns a mode
 * type plus a config into an AccessibilityMode and throws when the pair is not accepted.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import java.util.Currency
import java.util.UUID

/**
 * The defaults describe a transaction nothing has happened to yet: no installment, card entry
 * None, not canceled, CVM Unknown, accessibility NotRequested, no restart on timeout.
 * toTransactionInfo relies only on the cardEntryStatus and isCanceled defaults.
 */
internal class TransactionInfoImpl(
    override val id: UUID,
    override val amount: Long,
    override val currency: Currency,
    override val reference: TransactionReference,
    override val paymentConfiguration: PaymentConfiguration,
    override val gratuity: GratuityInfo,
    override val installmentOption: InstallmentOption? = null,
    override val restartOnTimeout: Boolean = false,
    override val cardEntryStatus: CardEntryStatus = CardEntryStatus.None,
    override val isCanceled: Boolean = false,
    override val isInstalmentsEnabled: Boolean = true,
    override val isAuthInFlowEnabled: Boolean = true,
    override val cvm: Cvm = Cvm.Unknown,
    override val accessibilityMode: AccessibilityMode = AccessibilityMode.NotRequested,
) : TransactionInfo() {
    /**
     * Sets isCanceled to true and keeps everything else, including cardEntryStatus and cvm.
     * Calling it again yields a copy with the same values, and no method in this class sets the
     * flag back to false.
     */
    override fun markCanceled(): TransactionInfo =
        TransactionInfoImpl(
            id = id,
            amount = amount,
            currency = currency,
            reference = reference,
            paymentConfiguration = paymentConfiguration,
            gratuity = gratuity,
            installmentOption = installmentOption,
            restartOnTimeout = restartOnTimeout,
            cardEntryStatus = cardEntryStatus,
            isCanceled = true,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            cvm = cvm,
            accessibilityMode = accessibilityMode,
        )

    /**
     * The overloads differ only by parameter type, so the argument's type decides which field is
     * replaced; here that is just the CVM.
     */
    override fun mutate(cvm: Cvm): TransactionInfo =
        TransactionInfoImpl(
            id = id,
            amount = amount,
            currency = currency,
            reference = reference,
            paymentConfiguration = paymentConfiguration,
            gratuity = gratuity,
            installmentOption = installmentOption,
            restartOnTimeout = restartOnTimeout,
            cardEntryStatus = cardEntryStatus,
            isCanceled = isCanceled,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            cvm = cvm,
            accessibilityMode = accessibilityMode,
        )

    /**
     * Passing null clears an installment option chosen earlier; amount and gratuity stay as they
     * were.
     */
    override fun mutate(option: InstallmentOption?): TransactionInfo =
        TransactionInfoImpl(
            id = id,
            amount = amount,
            currency = currency,
            reference = reference,
            paymentConfiguration = paymentConfiguration,
            gratuity = gratuity,
            installmentOption = option,
            restartOnTimeout = restartOnTimeout,
            cardEntryStatus = cardEntryStatus,
            isCanceled = isCanceled,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            cvm = cvm,
            accessibilityMode = accessibilityMode,
        )

    /**
     * An unsupported type and config pairing throws AssertionError before any new instance is
     * built. In that case the caller keeps the receiver as the current state.
     */
    override fun mutate(type: AccessibilityModeType, config: AccessibilityModeConfig): TransactionInfo =
        TransactionInfoImpl(
            id = id,
            amount = amount,
            currency = currency,
            reference = reference,
            paymentConfiguration = paymentConfiguration,
            gratuity = gratuity,
            installmentOption = installmentOption,
            restartOnTimeout = restartOnTimeout,
            cardEntryStatus = cardEntryStatus,
            isCanceled = isCanceled,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            cvm = cvm,
            accessibilityMode =
                when (type) {
                    // HighContrast requires a HighContrastModeType config, which is wrapped in
                    // AccessibilityMode.HighContrast; any other config type throws.
                    AccessibilityModeType.HighContrast -> {
                        when (config) {
                            is HighContrastModeType -> AccessibilityMode.HighContrast(config)
                            else -> throw AssertionError("Not supported config $config for mode $type")
                        }
                    }

                    // Speech also accepts only a HighContrastModeType config, which it wraps in
                    // AccessibilityMode.SpeechMode.
                    AccessibilityModeType.Speech -> {
                        when (config) {
                            is HighContrastModeType -> AccessibilityMode.SpeechMode(config)
                            else -> throw AssertionError("Not supported config $config for mode $type")
                        }
                    }
                },
        )

    override fun mutate(
        amount: Long,
        gratuity: GratuityInfo,
    ): TransactionInfo =
        TransactionInfoImpl(
            id = id,
            amount = amount,
            currency = currency,
            reference = reference,
            paymentConfiguration = paymentConfiguration,
            gratuity = gratuity,
            installmentOption = installmentOption,
            restartOnTimeout = restartOnTimeout,
            cardEntryStatus = cardEntryStatus,
            isCanceled = isCanceled,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            cvm = cvm,
            accessibilityMode = accessibilityMode,
        )

    /**
     * Cancellation and CVM carry over, so a canceled transaction stays canceled across card entry
     * updates.
     */
    override fun mutate(status: CardEntryStatus): TransactionInfo =
        TransactionInfoImpl(
            id = id,
            amount = amount,
            currency = currency,
            reference = reference,
            paymentConfiguration = paymentConfiguration,
            gratuity = gratuity,
            installmentOption = installmentOption,
            restartOnTimeout = restartOnTimeout,
            cardEntryStatus = status,
            isCanceled = isCanceled,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            cvm = cvm,
            accessibilityMode = accessibilityMode,
        )

    /**
     * Only paymentConfiguration changes. Currency keeps the value set at creation and is not read
     * again from the new configuration.
     */
    override fun mutate(configuration: PaymentConfiguration): TransactionInfo =
        TransactionInfoImpl(
            id = id,
            amount = amount,
            currency = currency,
            reference = reference,
            paymentConfiguration = configuration,
            gratuity = gratuity,
            installmentOption = installmentOption,
            restartOnTimeout = restartOnTimeout,
            cardEntryStatus = cardEntryStatus,
            isCanceled = isCanceled,
            isInstalmentsEnabled = isInstalmentsEnabled,
            isAuthInFlowEnabled = isAuthInFlowEnabled,
            cvm = cvm,
            accessibilityMode = accessibilityMode,
        )
}
