/*
 * Checks a transaction's currency and amount against the payment-method limits before a card
 * payment and returns Ok or a Failed result with a translated reason. validate runs its checks in
 * a fixed order: configuration present, currency matched, card method present, minimum set,
 * maximum set, then the amount range. The first check that fails decides the reason. The private
 * helpers build the failure results, and the range ones carry the breached limit and the currency.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.util.Currency

class PaymentMethodValidatorImpl(private val translations: Translations) : PaymentMethodValidator {

    override fun validate(transactionInfo: TransactionInfo, configs: List<PaymentMethodConfiguration>): PaymentMethodValidator.Result {
        if (configs.isEmpty()) {
            return PaymentMethodValidator.Result.Failed(TransactionFailureReason.EmptyConfiguration(translations))
        }

        // filter the selected currency
        val currencyConfigurations = configs.filter { it.currency == transactionInfo.currency.currencyCode }
        if (currencyConfigurations.isEmpty()) {
            return PaymentMethodValidator.Result.Failed(TransactionFailureReason.CurrencyNotSupported(translations))
        }

        // find the card payment configuration
        val cardPayment = currencyConfigurations.find { it.type == PAYMENT_METHOD_CARD }
            ?: return failedPaymentMethodNotSupported()

        // check payment limits
        val minimumAmount = cardPayment.minimum.takeIf { it > 0 }
            ?: return PaymentMethodValidator.Result.Failed(TransactionFailureReason.EmptyMinimumAmount(translations))
        // A maximum of zero or less gives RequireBankVerification rather than a limit failure. A
        // missing limit becomes 0 during conversion, so it lands here too.
        val maximumAmount = cardPayment.maximum.takeIf { it > 0 } ?: return failedRequireBankVerification()
        // The maximum is tested before the minimum, and both bounds are inclusive. With minimum
        // 100 and maximum 50000, an amount of 60000 gives AboveMaximum, 50 gives BelowMinimum, and
        // both 100 and 50000 pass.
        return when {
            transactionInfo.amount > maximumAmount -> failedAboveMaximum(maximumAmount, transactionInfo.currency)
            transactionInfo.amount < minimumAmount -> failedBelowMinimum(minimumAmount, transactionInfo.currency)
            else -> PaymentMethodValidator.Result.Ok
        }
    }

    private fun failedRequireBankVerification() = PaymentMethodValidator.Result.Failed(TransactionFailureReason.RequireBankVerification(translations))

    private fun failedPaymentMethodNotSupported() = PaymentMethodValidator.Result.Failed(TransactionFailureReason.PaymentMethodNotSupported(translations))

    /**
     * The title and message use the device locale, and the numeric limit is passed on so it can be
     * shown with its currency.
     */
    private fun failedBelowMinimum(minimum: Long, currency: Currency): PaymentMethodValidator.Result = PaymentMethodValidator.Result.Failed(
        TransactionFailureReason.BelowMinimum(
            title = translations.translate(Translations.LocaleSource.Device, R.string.amount_too_low_title),
            description = translations.translate(Translations.LocaleSource.Device, R.string.amount_too_low_message),
            minimum = minimum,
            currency = currency
        )
    )

    private fun failedAboveMaximum(maximum: Long, currency: Currency): PaymentMethodValidator.Result = PaymentMethodValidator.Result.Failed(
        TransactionFailureReason.AboveMaximum(
            title = translations.translate(Translations.LocaleSource.Device, R.string.amount_too_high_title),
            description = translations.translate(Translations.LocaleSource.Device, R.string.amount_too_high_message),
            maximum = maximum,
            currency = currency
        )
    )
}
