/*
 * Checks card payment amount rules through the payment action and the gratuity validator. A helper
 * builds a SEK transaction whose payment configuration holds one gratuity entry for one reader
 * model, using the given style as both API and setting style, with a 25 percent cap. The validator
 * takes the cardholder's entry and returns a Valid, TooHigh or Skipped result that carries the
 * changed transaction. Separate checks cover equality of percent styles and how an approved
 * payload's reference feeds the tip into the result.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.Currency
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The amount and tip rules of a card payment: what the action asks for, and how a tip the
 * cardholder picks changes the amount that is charged.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentRulesTest {

    /**
     * Shared reference for every case; no assertion reads its extra-info entry.
     */
    private val reference = TransactionReference.Builder("ride-42").put("PAYMENT_EXTRA_INFO", "test").build()

    @Test
    fun paymentActionAsksForTippingOnlyWhenAStyleIsChosen() {
        // Both tipping style slots are set here; the amount passes through unchanged.
        val withTip = CardReaderAction.Payment(
            reference, 1234L, TippingConfiguration(TorlatroReaderTippingStyle.Amount, PayPalReaderTippingStyle.CustomAmount), false
        )
        // The no-argument configuration chooses no style, and the assertion below expects tipping
        // to be off.
        val withoutTip = CardReaderAction.Payment(reference, 1234L, TippingConfiguration(), false)

        assertEquals(1234L, withTip.amount)
        assertTrue(withTip.tippingConfiguration!!.isTippingEnabled())
        assertFalse(withoutTip.tippingConfiguration!!.isTippingEnabled())
    }

    /**
     * Every validator case starts here: the gratuity is only Requested and not yet a value, and
     * the reader model matches the one later passed to validateGratuity.
     */
    private fun transaction(amount: Long, style: GratuityRequestType) = TransactionInfoImpl(
        id = UUID.randomUUID(),
        amount = amount,
        currency = Currency.getInstance("SEK"),
        reference = reference,
        paymentConfiguration = PaymentConfiguration(
            Currency.getInstance("SEK"), emptyList(), false, null,
            listOf(
                PaymentConfiguration.Gratuity(
                    readerModel = ReaderModel.DatecsV2,
                    apiStyle = style,
                    settingStyle = style,
                    customPercentages = null,
                    availableStyles = listOf(style),
                    isAvailable = true,
                    isEnabled = true,
                    isRefundAvailable = false,
                    isRefundEnabled = false,
                    maxPercentage = 25,
                    allowCents = true,
                )
            )
        ),
        gratuity = GratuityInfo.Requested,
    )

    @Test
    fun aTotalTipChargesTheTotalAndKeepsTheDifferenceAsTip() {
        // Total style treats the entry as the new total. With 1000 and 1200 entered, 1200 is
        // charged and 1200 - 1000 = 200 is recorded as the tip.
        val result = CardGratuityValidator.create()
            .validateGratuity(transaction(1000L, GratuityRequestType.Total("1")), 1200L, ReaderModel.DatecsV2)

        val new = (result as CardGratuityValidator.Result.Valid).new
        assertEquals(1200L, new.amount)
        assertEquals(200L, (new.gratuity as GratuityInfo.Value).amount)
    }

    @Test
    fun anExtraTipIsAddedToTheAmount() {
        // Extra style treats the entry as the tip itself, so 1000 + 150 = 1150 is charged.
        val result = CardGratuityValidator.create()
            .validateGratuity(transaction(1000L, GratuityRequestType.Extra("1")), 150L, ReaderModel.DatecsV2)

        val new = (result as CardGratuityValidator.Result.Valid).new
        assertEquals(1150L, new.amount)
        assertEquals(150L, (new.gratuity as GratuityInfo.Value).amount)
    }

    @Test
    fun aTipAboveTheMaximumShareIsRefused() {
        // 300 on 1000 is 30 percent, over the configured 25, whereas 150 (15 percent) passed
        // above. The refusal carries 1300, the total the tip would have made, not the tip alone.
        val result = CardGratuityValidator.create()
            .validateGratuity(transaction(1000L, GratuityRequestType.Extra("1")), 300L, ReaderModel.DatecsV2)

        assertEquals(1300L, (result as CardGratuityValidator.Result.TooHigh).gratuity)
    }

    @Test
    fun noTipLeavesTheAmountAndRecordsAZeroTip() {
        // A null entry skips tipping. The amount stays 1000, and the tip becomes a Value of 0
        // instead of staying Requested.
        val result = CardGratuityValidator.create()
            .validateGratuity(transaction(1000L, GratuityRequestType.Extra("1")), null, ReaderModel.DatecsV2)

        val new = (result as CardGratuityValidator.Result.Skipped).new
        assertEquals(1000L, new.amount)
        assertEquals(0L, (new.gratuity as GratuityInfo.Value).amount)
    }

    @Test
    fun equalPercentStylesHashAlike() {
        // Two separately built styles with the same list and string must be equal and share a hash
        // code.
        val style = GratuityRequestType.Percent(listOf(1000, 1500, 2000), "1.0.0.0")
        val same = GratuityRequestType.Percent(listOf(1000, 1500, 2000), "1.0.0.0")

        assertEquals(style, same)
        assertEquals(style.hashCode(), same.hashCode())
    }

    @Test
    fun theResultCarriesTheTipTheReferenceHolds() {
        // The tip rides in the reference as the string "150" under gratuityAmount; toResult turns
        // it into the number 150 next to the charged 1150.
        val approved = TransactionApprovedPayload(
            state = "COMMUNICATION_FINISHED",
            result = "TRANSACTION_APPROVED",
            amount = 1150L,
            signatureRequired = false,
            reference = TransactionReference.Builder("ride-42").put("gratuityAmount", "150").build(),
        )

        val result = approved.toResult()
        assertEquals(1150L, result.amount)
        assertEquals(150L, result.gratuityAmount)
    }
}
