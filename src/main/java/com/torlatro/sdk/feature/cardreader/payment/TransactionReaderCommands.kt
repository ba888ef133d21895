/*
 * Lists the ReaderCommand values for a payment. Start carries the whole TransactionInfo. Every
 * other command names the transaction by UUID only, plus the data for its step: the approval
 * payload, the signature prompt, the collected signature, a failure reason or an accessibility
 * choice.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt

import java.util.UUID

internal sealed class TransactionReaderCommands : ReaderCommand {

    class Start(val transaction: TransactionInfo) : TransactionReaderCommands()

    class Approved(val id: UUID, val payload: TransactionApprovedPayload) : TransactionReaderCommands()

    /**
     * The only command that carries a ReaderPrompt and MerchantInfo. It also repeats the approval
     * payload that Approved carries.
     */
    class RequireSignature(
        val id: UUID,
        val message: String,
        val merchantInfo: MerchantInfo,
        val payload: TransactionApprovedPayload,
        val readerPrompt: ReaderPrompt
    ) : TransactionReaderCommands()

    class SignatureCollected(val id: UUID, val signature: Signature) : TransactionReaderCommands()

    class Cancel(val id: UUID, val reason: TransactionFailureReason) : TransactionReaderCommands()

    class RequestAccessibilityMode(val id: UUID, val type: AccessibilityModeType) : TransactionReaderCommands()

    class ConfigureAccessibilityMode(
        val id: UUID,
        val type: AccessibilityModeType,
        val config: AccessibilityModeConfig
    ) : TransactionReaderCommands()

    class CancelAccessibilityModeConfiguration(val id: UUID) : TransactionReaderCommands()

    class Complete(val id: UUID) : TransactionReaderCommands()
}
