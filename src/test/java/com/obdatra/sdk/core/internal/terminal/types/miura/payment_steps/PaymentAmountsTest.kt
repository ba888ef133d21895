/*
 * Checks that a tip keyed on the PedStandIn becomes the tip amount. It also checks that the
 * payment request body carries the net, tip, cashback, gross and VAT amounts and the terminal's
 * TLV. MiuraTipFlow talks to the PedStandIn over piped streams, which connect sets up with a
 * serving daemon thread. The resulting tip then goes into a PaymentBundle together with the
 * payment.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.comms.Connector
import com.obdatra.sdk.android.terminal.miura.comms.MpiProtocolSession
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.android.terminal.miura.events.MpiEvents
import com.obdatra.sdk.android.terminal.standin.PedStandIn
import com.obdatra.sdk.core.internal.NoOpLogger
import com.obdatra.sdk.core.internal.model.Currency
import com.obdatra.sdk.core.internal.model.HipsEmvPaymentRequestBody
import com.obdatra.sdk.core.internal.model.PaymentBundle
import com.obdatra.sdk.core.internal.model.TerminalSettings
import com.obdatra.sdk.core.internal.types.PosEntryMode
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest
import com.obdatra.sdk.hips.common.model.TipFlowType
import com.obdatra.sdk.hips.common.model.TransactionType
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.PipedInputStream
import java.io.PipedOutputStream

/** The amount and tip conversion of a payment: the tip typed on the terminal, and the amounts sent to the server. */
class PaymentAmountsTest {
    private val sek = Currency(1, "SEK", "Swedish krona", "kr", "752")
    private val settings = TerminalSettings.EMPTY.copy(maxTipMultiplier = 1.0)
    private val payment = HipsTransactionRequest.Payment(
        amountInCents = 12550, reference = "ride-1", currencyIso = "SEK", tipFlowType = TipFlowType.TOP,
        transactionType = TransactionType.PURCHASE, isOfflinePayment = false, isTestMode = false
    )

    @Test
    fun tipIsTheNewTotalLessTheAmountAndTheRequestCarriesAll() {
        // Queued before calculateTip so that the keypad prompt is answered with 145.
        val ped = PedStandIn().apply { keypadInput.add("145") }
        val tip = MiuraTipFlow(connect(ped), InterfaceType.MPI, settings, NoOpLogger())
            .calculateTip(payment.amountInCents, sek, TipFlowType.TOP, settings)
        // Read as a new total of 14500 minor units, 145 less the 12550 amount leaves 1950.
        assertEquals(1950, tip.tipInCents)

        val bundle = PaymentBundle(payment.copy(cashbackInCents = 500, vatInCents = 2510), sek, settings, tip, null)
        val body = HipsEmvPaymentRequestBody.create(
            EmvTransactionResponse.Success(byteArrayOf(0xE4.toByte(), 2, 0x8A.toByte(), 0), posEntryMode = PosEntryMode.INTEGRATED_CIRCUIT_CARD_READ),
            bundle
        )
        assertEquals(12550, body.net_amount)
        assertEquals(1950, body.tip_amount)
        assertEquals(500, body.cashback_amount)
        // 12550 + 1950 + 500 gives a gross of 15000.
        assertEquals(12550 + 1950 + 500, body.gross_amount)
        assertEquals(2510, body.vat_amount)
        assertEquals("SEK", body.currency)
        // The expected TLV is the last two of the four bytes passed in the Success response,
        // written in hex.
        assertEquals("8A00", body.tlv)
    }

    private fun connect(ped: PedStandIn): MpiClient {
        val toPed = PipedOutputStream()
        // Bytes the client writes to toPed arrive at fromApp for the PedStandIn, and its replies
        // on toApp arrive at fromPed.
        val fromApp = PipedInputStream(toPed)
        val toApp = PipedOutputStream()
        val fromPed = PipedInputStream(toApp)
        // A daemon, so the serving thread, blocked on its input, does not keep the test JVM
        // running.
        Thread { ped.serve(fromApp, toApp) }.apply { isDaemon = true }.start()
        // Connect and disconnect do nothing; the session only uses the piped streams.
        val connector = object : Connector() {
            override fun connect() {}
            override fun disconnect(closingSession: MpiProtocolSession?) {}
            override fun getInputStream() = fromPed
            override fun getOutputStream() = toPed
            override fun isConnected() = true
        }
        val events = MpiEvents()
        return MpiClient(MpiProtocolSession(connector, events), events)
    }
}
