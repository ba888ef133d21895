/*
 * Checks a gratuity against the gratuity config for the reader model, and returns an updated
 * transaction or a rejection. It takes the first config that matches the model and turns the
 * gratuity into a new total and a tip, according to the config's style. It then maps the amount
 * validator's verdict onto a card result.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

internal class CardGratuityValidatorImpl(
    private val gratuityAmountValidator: GratuityAmountValidator
) : CardGratuityValidator {
    override fun validateGratuity(
        transaction: TransactionInfo,
        gratuity: Long?,
        readerModel: ReaderModel
    ): CardGratuityValidator.Result {
        // Null entries in the list never match, because readerModel is non-null.
        val gratuityConfig = transaction.paymentConfiguration.gratuityConfigs
            .firstOrNull {
                it?.readerModel == readerModel
            }
        // If no config matches, or the match has no apiStyle, the result is Error and the
        // transaction is unchanged.
        val apiStyle = gratuityConfig?.apiStyle ?: return CardGratuityValidator.Result.Error(transaction)

        // A null gratuity skips the validator. The amount is kept and the gratuity is recorded as
        // 0.
        if (gratuity == null) {
            return CardGratuityValidator.Result.Skipped(
                transaction.mutate(
                    transaction.amount,
                    GratuityInfo.Value(0L)
                ),
                transaction
            )
        }

        // Extra and Percent both add the gratuity to the amount, so Percent is handled here as an
        // amount, not a rate. Total takes the gratuity as the whole charge. For example, with an
        // amount of 1000, Extra 200 and Total 1200 both give a total of 1200 and a tip of 200.
        val total = when(apiStyle) {
            is GratuityRequestType.Extra -> transaction.amount + gratuity
            is GratuityRequestType.Percent -> transaction.amount + gratuity
            is GratuityRequestType.Total -> gratuity
        }

        val gratuityInfo = when(apiStyle) {
            is GratuityRequestType.Extra -> gratuity
            is GratuityRequestType.Percent -> gratuity
            is GratuityRequestType.Total -> gratuity - transaction.amount
        }

        // maxPercentage is widened to Long, and a null verdict becomes Error.
        return when(gratuityAmountValidator.validateGratuity(
            tippingType = apiStyle,
            gratuity = gratuity,
            originalAmount = transaction.amount,
            maxPercentage = gratuityConfig.maxPercentage.toLong()
        )) {
            null -> CardGratuityValidator.Result.Error(transaction)
            GratuityAmountValidator.Result.Skipped -> CardGratuityValidator.Result.Skipped(
                transaction.mutate(
                    transaction.amount,
                    GratuityInfo.Value(0L)
                ),
                transaction
            )
            // Both rejections report the computed total, not the raw gratuity.
            GratuityAmountValidator.Result.TooLow -> CardGratuityValidator.Result.TooLow(total, transaction)
            GratuityAmountValidator.Result.TooHigh -> CardGratuityValidator.Result.TooHigh(total, transaction)
            // Only Valid changes the amount, and the new transaction carries the total and the
            // tip.
            GratuityAmountValidator.Result.Valid -> CardGratuityValidator.Result.Valid(
                transaction.mutate(
                    total,
                    GratuityInfo.Value(gratuityInfo)
                ),
                transaction
            )
        }
    }

}
