package com.torlatro.sdk.feature.cardreader.payment

/**
 * Configures the Gratuity Manager to initiate a transaction with tipping enabled
 */
enum class InternalTorlatroReaderTippingStyle {
    /**
     * Tipping is disabled
     */
    None,

    /**
     * Tipping is enabled, based on terminal configuration
     */
    Default,

    /**
     * Tipping is enforced on the reader with the specified amount (always takes precedence)
     */
    Amount,

    /*
     * Tipping is enforced on the reader with the specified percentage (always takes precedence)
     */
    Percentage,

    /**
     * Tipping configuration is determined by the SDK based on the payment amount and terminal configuration
     */
    SDKConfigured,
}
