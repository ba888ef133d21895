package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

sealed class PayPalReaderTippingStyle : Parcelable {

    /**
     * None, tipping functionality should be disabled
     */
    @Parcelize
    object None : PayPalReaderTippingStyle()

    /**
     * Default, tipping functionality should be enabled with options configured by the merchant
     */
    @Parcelize
    object Default : PayPalReaderTippingStyle()

    /**
     * Will present the option to input custom tipping amount
     */
    @Parcelize
    object CustomAmount : PayPalReaderTippingStyle()

    /**
     * Configure predefined tipping percentages
     *
     * If only one option is enabled - it will be automatically applied
     * If more than one option is enabled - the reader will present them to the customer
     */
    @Parcelize
    data class PredefinedPercentage(val options: TippingPercentageOptions? = null) : PayPalReaderTippingStyle()

    /**
     * Gratuity percentage determined based on the transaction amount & payment configuration
     */
    @Parcelize
    object SDKConfigured : PayPalReaderTippingStyle()
}
