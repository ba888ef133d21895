/*
 * Holds the parsed configuration response as plain values. The parser leaves `gratuity` or
 * `installments` null when the payload lacks their required fields.
 */
package com.zalsavel.payments.android.payment.configuration

internal class PaymentConfigurationResponse(

    val code: Int,

    val accountTypeSelectionEnabled: Boolean,

    val gratuity: GratuityConfiguration?,

    val installments: InstallmentsConfiguration?

) {
    /**
     * `minimumVersion` and `currencyExponent` stay strings, exactly as read from the JSON.
     */
    internal class GratuityConfiguration(

        val style: String,

        val availableStyles: List<GratuityStyle>,

        val minimumVersion: String,

        val currencyExponent: String
    )

    internal class GratuityStyle(

        val style: String,

        val allowCents: Boolean
    )

    /**
     * `options` lists the installment counts offered; `minAmount` is the threshold read from
     * `MIN_AMOUNT`.
     */
    internal class InstallmentsConfiguration(

        val options: IntArray,

        val minAmount: Int
    )
}
