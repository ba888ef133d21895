/*
 * Holds one parsed configuration response: a code, an account-type selection flag, a configuration
 * per ReaderModel and optional installments. Gratuity settings per reader may be null, while
 * offline settings are always present.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal class PaymentConfigurationResponse(
    val code: Int,
    val accountTypeSelectionEnabled: Boolean,
    val readersPaymentConfiguration: Map<ReaderModel, ReaderPaymentConfiguration>,
    val installments: InstallmentsConfiguration?
) {

    internal class ReaderPaymentConfiguration(
        val gratuityConfiguration: GratuityConfiguration?,
        val offlineConfiguration: OfflineConfiguration
    )

    internal class InstallmentsConfiguration(
        val options: IntArray,
        val minAmount: Int
    )

    /**
     * `currencyExponent` is kept as a String rather than a number.
     */
    internal class GratuityConfiguration(
        val isGratuityAvailable: Boolean,
        val style: String,
        val availableStyles: List<GratuityStyle>,
        val currencyExponent: String
    )

    /**
     * `defaultPercentages` may be null, and `minimumVersion` is kept as a String.
     */
    internal class GratuityStyle(
        val style: String,
        val allowCents: Boolean,
        val defaultPercentages: List<Int>?,
        val minimumVersion: String
    )

    internal class OfflineConfiguration(
        val isEnabled: Boolean
    )
}
