/*
 * Classifies a tip against the transaction amount, checking in this order: negative (throws),
 * zero, a Total below the original, and then whether the share of the original exceeds
 * maxPercentage.
 */
package com.torlatro.sdk.feature.tipping.core

class GratuityAmountValidatorImpl : GratuityAmountValidator {

    override fun validateGratuity(
        tippingType: GratuityRequestType,
        gratuity: Long,
        originalAmount: Long,
        maxPercentage: Long
    ): GratuityAmountValidator.Result {
        // The share is in basis points, and Total counts only the part above originalAmount; for
        // example, a gratuity of 1150 on 1000 gives 1500, which against maxPercentage 15 (1500) is
        // Valid.
        val percent = when (tippingType) {
            is GratuityRequestType.Total -> 10000 * (gratuity - originalAmount) / originalAmount
            is GratuityRequestType.Extra -> 10000 * gratuity / originalAmount
            is GratuityRequestType.Percent -> 10000 * gratuity / originalAmount
        }

        return when {
            gratuity < 0 -> throw AssertionError("Negative gratuity is not valid")
            gratuity == 0L -> GratuityAmountValidator.Result.Skipped
            gratuity < originalAmount && tippingType is GratuityRequestType.Total ->
                GratuityAmountValidator.Result.TooLow
            percent > maxPercentage * 100 -> GratuityAmountValidator.Result.TooHigh
            else -> GratuityAmountValidator.Result.Valid
        }
    }
}
