package com.torlatro.sdk.feature.tipping.core

/**
 * The result of validating a tip amount against the transaction amount and a cap given as a whole
 * percent.
 */
interface GratuityAmountValidator {
    enum class Result {
        /**
         * The gratuity amount is fully in range.
         */
        Valid,

        /**
         * The gratuity amount was valid, but should be skipped as empty.
         *
         * Applies to the scenario of zero gratuity as an optional input value.
         */
        Skipped,

        /**
         * The gratuity amount or percentage is larger than maximum amount as a % value
         * allowed.
         */
        TooHigh,

        /**
         * The gratuity amount or percentage is smaller than minimally allowed.
         * Applies to the total tipping type when gratuity value is smaller than the original amount.
         */
        TooLow;
    }

    /**
     * Returns the validation [Result] for the gratuity amount.
     *
     * @param tippingType - [GratuityRequestType]
     * @param gratuity - the tip amount - can be zero.
     * @param originalAmount - the original amount of the transaction. This will be either the
     *   paid amount (total tipping type) or the operation base amount (custom type)
     * @param maxPercentage - the maximum allowed gratuity as a percentage of originalAmount.
     *   Given as a %, where 100 is 100%, and 15% is 15.
     *
     * @see Result
     */
    fun validateGratuity(
        tippingType: GratuityRequestType,
        gratuity: Long,
        originalAmount: Long,
        maxPercentage: Long,
    ): Result

    /**
     * Each call returns a new instance.
     */
    companion object {
        fun create(): GratuityAmountValidator {
            return GratuityAmountValidatorImpl()
        }
    }
}
