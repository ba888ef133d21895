/*
 * Builds a canned CardPaymentPayload for devMode with a fixed amount, card details and GBP
 * currency.
 */
package com.torlatro.sdk.feature.cardreader.payment.devmode

import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload

import java.util.Currency
import java.util.Date
import java.util.UUID

/**
 * Provides a devMode mock of a CardPaymentPayload object
 */
class DevModeRetrievePaymentResult {

    /**
     * Only date and transactionReference differ between calls: date is the current time and the
     * reference is a new random UUID string, while the payload is always marked refunded with no
     * PAN digits.
     */
    fun mockCardPaymentPayload() : CardPaymentPayload {
        return CardPaymentPayload(
                amount = 1000,
                cardPaymentUuid = "bdcf72bc-6037-11ed-a055-e2294a8ade3d",
                date = Date(),
                referenceNumber = "G5363OXS4K",
                applicationName = "Visa Credit",
                cardType = "VISA",
                panLastDigits = null,
                currency = Currency.getInstance("GBP"),
                isRefunded = true,
                cardPaymentEntryMode = "CONTACTLESS_EMV",
                transactionReference = UUID.randomUUID().toString()
        )
    }
}
