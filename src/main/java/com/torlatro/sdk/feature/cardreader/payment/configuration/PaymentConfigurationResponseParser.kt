/*
 * Defines how JSON response text becomes a PaymentConfigurationResponse. `parse` declares
 * IOException, and `create` returns the default parser.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import java.io.IOException

internal interface PaymentConfigurationResponseParser {

    @Throws(IOException::class)
    fun parse(json: String): PaymentConfigurationResponse

    companion object {
        fun create(): PaymentConfigurationResponseParser = PaymentConfigurationResponseParserImpl()
    }
}
