/*
 * Builds terminal answers by wrapping one fixed field string in an E1, E2 or E4 template. It
 * checks how each answer is validated, whether it counts as deferred, and what the TLV extension
 * readers return.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import com.obdatra.sdk.core.internal.ext.toAId
import com.obdatra.sdk.core.internal.ext.toApplicationLabel
import com.obdatra.sdk.core.internal.ext.toCardMask
import com.obdatra.sdk.core.internal.ext.toTerminalVerificationResult
import com.obdatra.sdk.core.internal.types.PosEntryMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The TLV reading of a terminal's answer, which the payment request and the result are built from. */
class TerminalResponseTlvTest {
    // AID, application label "VISA CREDIT", masked track 2, TVR
    private val fields = "9F0607A0000000031010" + "500B5649534120435245444954" +
            "DF81220C476173FFFFFF0119D2512201" + "95050000008000"

    /**
     * The length byte is the number of field bytes as two hex digits: 92 hex characters make 46
     * bytes, written "2E".
     */
    private fun response(template: String) = EmvTransactionResponse.Success(
        tlvBytes = hex(template + "%02X".format(fields.length / 2) + fields),
        posEntryMode = PosEntryMode.INTEGRATED_CIRCUIT_CARD_READ
    )

    @Test
    fun approvedAnswerIsReadFieldByField() {
        val approved = response("E1")
        assertEquals(TransactionValidationType.TRANSACTION_APPROVED, TransactionValidator.validate(approved.decodeTLV))
        assertTrue(approved.isDeferredAuth)
        // extractTemplate returns the content after the template tag and length, so the fields
        // come back unchanged.
        assertEquals(fields, approved.extractTemplate)
        val tlv = approved.decodeTLV
        assertEquals("A0000000031010", tlv.toAId())
        assertEquals("VISA CREDIT", tlv.toApplicationLabel())
        assertEquals("•••• •••• •••• 0119", tlv.toCardMask())
        assertEquals("0000008000", tlv.toTerminalVerificationResult())
    }

    @Test
    fun declinedAndOnlineAnswersAreTold() {
        // Only the template tag differs: E1 approves, E2 declines and E4 asks for online
        // authorisation.
        val declined = response("E2")
        assertEquals(TransactionValidationType.TRANSACTION_DECLINED, TransactionValidator.validate(declined.decodeTLV))
        assertFalse(declined.isDeferredAuth)
        assertEquals(fields, declined.extractTemplate)
        val online = response("E4")
        assertEquals(TransactionValidationType.TRANSACTION_ONLINE_AUTHORISATION_REQUIRED, TransactionValidator.validate(online.decodeTLV))
    }

    /**
     * Two hex characters make one byte; values over 7F wrap to negative bytes, so "E1" becomes
     * -31.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
