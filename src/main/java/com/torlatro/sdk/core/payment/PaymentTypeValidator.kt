package com.torlatro.sdk.core.payment

import com.torlatro.android.entities.PaymentType
import com.torlatro.sdk.core.user.UserModule

/**
 * Checks an amount against the limits the merchant's transaction configuration sets for one
 * payment type in the merchant's currency.
 */
interface PaymentTypeValidator {

    fun validate(amount: Long): Result

    sealed class Result {
        object Ok : Result()
        class BelowMinimum(val minimum: Long) : Result()
        class AboveMaximum(val maximum: Long) : Result()
    }

    companion object
}

/**
 * The limits are read on every validation, so they follow the signed-in merchant; a limit that is
 * not configured does not apply.
 */
fun PaymentTypeValidator.Companion.create(paymentType: PaymentType, userModule: UserModule): PaymentTypeValidator =
    object : PaymentTypeValidator {
        override fun validate(amount: Long): PaymentTypeValidator.Result {
            val entry = userModule.currency?.let { currency ->
                userModule.transactionConfig?.configByCurrency?.get(currency)?.get(paymentType.value)
            }
            val minimum = entry?.minTransactionAmount
            val maximum = entry?.maxTransactionAmount
            return when {
                minimum != null && amount < minimum -> PaymentTypeValidator.Result.BelowMinimum(minimum)
                maximum != null && amount > maximum -> PaymentTypeValidator.Result.AboveMaximum(maximum)
                else -> PaymentTypeValidator.Result.Ok
            }
        }
    }
