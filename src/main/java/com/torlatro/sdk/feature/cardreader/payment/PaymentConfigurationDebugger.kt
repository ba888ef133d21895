/*
 * Supplies an optional payment configuration response string for debugging, and the companion's
 * default always returns null.
 */
package com.torlatro.sdk.feature.cardreader.payment

interface PaymentConfigurationDebugger {

    fun paymentConfigurationResponse(): String?

    companion object {

        val paymentConfigurationDebugger =
            object : PaymentConfigurationDebugger {
                override fun paymentConfigurationResponse(): String? = null
            }
    }
}
