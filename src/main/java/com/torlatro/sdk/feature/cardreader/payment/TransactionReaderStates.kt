/*
 * Declares the marker interfaces through which a payment sees a reader's transaction steps: idle,
 * preparing, gratuity, installment, accessibility, PIN, authorizing, validating, signature,
 * approval, completion, decline and failure. Each step adds only its own fields to the info,
 * configuration, stats and transaction that every step shares. ReadyForTransaction is the only
 * step outside this shared base.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent

/**
 * The reader states of a running transaction, as the payment side sees them. A reader's own
 * states implement these, and the transaction and the reader state managers tell the steps apart
 * by type. Every such state belongs to one [transaction].
 */
interface TransactionReaderStates : ReaderState {
    val info: CardReaderInfo
    val configuration: ReaderConfiguration
    val stats: CardReaderStats
    val transaction: TransactionInfo

    /**
     * The reader is idle and can take a transaction; it belongs to none yet.
     */
    interface ReadyForTransaction : ReaderState {
        /**
         * These are declared again here because this interface extends ReaderState directly, so it
         * has no configuration or transaction field.
         */
        val info: CardReaderInfo
        val stats: CardReaderStats
    }

    interface TransactionStarted : TransactionReaderStates

    interface HasDescriptors : TransactionReaderStates {
        val descriptors: List<ByteArray>
    }

    interface Preparing : TransactionReaderStates

    interface HasFinalAmount : TransactionReaderStates

    /**
     * The three interfaces nested below sit here only for grouping. They extend the base, not
     * RequestingGratuity, so none of them carries maxPercentage or allowCents.
     */
    interface RequestingGratuity : TransactionReaderStates {
        val requestType: GratuityRequestType
        val maxPercentage: Int
        val allowCents: Boolean

        interface GratuityNotSupported : TransactionReaderStates {
            val requestType: GratuityRequestType
        }

        interface GratuityValueInvalid : TransactionReaderStates {
            val error: GratuityValueError
        }

        interface TippingAmountError : TransactionReaderStates {
            val error: GratuityValueError
            val status: GratuityManager.GratuityStatus
            val tippingEvent: TippingEvent
            val tippingCompletedEvent: TippingCompletedEvent
        }
    }

    interface SelectingInstallment : TransactionReaderStates {
        val options: List<InstallmentOption>
    }

    interface SelectingAccessibilityMode : TransactionReaderStates {
        val mode: AccessibilityModeType
        val configs: List<AccessibilityModeConfig>
    }

    /**
     * The reader's last answers of an authorized transaction wait for the backend's verdict.
     */
    interface Validating : TransactionReaderStates {
        val transactionConfig: TransactionConfig
        val response: List<ByteArray>
    }

    interface PinEntrance : TransactionReaderStates {
        val digits: Int
    }

    interface WrongPin : TransactionReaderStates {
        val lastAttempt: Boolean
    }

    interface Authorizing : TransactionReaderStates {
        val transactionConfig: TransactionConfig
    }

    interface SignatureRequired : TransactionReaderStates {
        val payload: TransactionApprovedPayload
        val merchantInfo: MerchantInfo
    }

    /**
     * Approved, ApprovedMessage and RemoveCard carry the same transactionConfig and payload. Only
     * Approved, like the signature collector's Collected state, also has isDetachedFromReader.
     */
    interface Approved : TransactionReaderStates {
        val transactionConfig: TransactionConfig
        val payload: TransactionApprovedPayload
        val isDetachedFromReader: Boolean
    }

    interface ApprovedMessage : TransactionReaderStates {
        val transactionConfig: TransactionConfig
        val payload: TransactionApprovedPayload
    }

    interface RemoveCard : TransactionReaderStates {
        val transactionConfig: TransactionConfig
        val payload: TransactionApprovedPayload
    }

    /**
     * From here on there is no transactionConfig: Completing keeps only the approved payload, and
     * Completed adds no field.
     */
    interface Completing : TransactionReaderStates {
        val payload: TransactionApprovedPayload
    }

    interface Completed : TransactionReaderStates

    /**
     * Declined and Failing carry the same kind of reason, so only the type tells a decline apart
     * from a failure.
     */
    interface Declined : TransactionReaderStates {
        val reason: TransactionFailureReason
    }

    interface Failing : TransactionReaderStates {
        val reason: TransactionFailureReason
    }
}
