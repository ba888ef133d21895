/*
 * Holds what a Miura EMV payment step returns as one of six outcomes, carrying raw TLV bytes, PIN
 * fields, the SCA original payment id and the POS entry mode. Success and ScaStepUpRequired hold a
 * ByteArray, so they override equals and hashCode to compare the array by content rather than by
 * reference. The three singleton outcomes carry no data and report PosEntryMode.UNSPECIFIED. The
 * helpers on the base class re-parse tlvBytes through TLVParser on each access, then read or
 * format the decoded tags.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import com.obdatra.sdk.android.terminal.miura.CommandUtil
import com.obdatra.sdk.android.terminal.miura.tlv.Description
import com.obdatra.sdk.android.terminal.miura.tlv.HexUtil
import com.obdatra.sdk.android.terminal.miura.tlv.TLVObject
import com.obdatra.sdk.core.internal.types.PosEntryMode
import java.io.Serializable
import java.util.concurrent.BlockingQueue

/**
 * Represents the result of an EMV transaction initiated via the Miura terminal.
 *
 * This sealed class encapsulates various states of an EMV transaction flow,
 * including success, SCA step-up requirement, magnetic stripe transactions,
 * an empty response, and the terminal requiring the transaction to be restarted
 * with a new or inserted card.
 * It also provides utility methods to decode and present transaction data.
 *
 */
sealed class EmvTransactionResponse(
    open val tlvBytes: ByteArray?,
    open val scaOriginalPaymentId: String?,
    open val pinData: String?,
    open val pinKey: String?,
    open val posEntryMode: PosEntryMode,
) : Serializable {

    /**
     * Success fixes pinData and pinKey to null in the base class and adds an optional queue of
     * card status updates.
     */
    data class Success(
        override val tlvBytes: ByteArray? = null,
        override val scaOriginalPaymentId: String? = null,
        override val posEntryMode: PosEntryMode,
        val cardStatusQueue: BlockingQueue<EmvCardData>? = null
    ) : EmvTransactionResponse(
        tlvBytes = tlvBytes,
        scaOriginalPaymentId = scaOriginalPaymentId,
        pinData = null,
        pinKey = null,
        posEntryMode = posEntryMode
    ) {
        /**
         * Equality covers tlvBytes by content plus entry mode, queue and SCA id; pinData and
         * pinKey are not compared because they are always null here.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Success

            // Two null arrays count as equal, and a null array never equals a non-null one, even
            // an empty one.
            if (tlvBytes != null) {
                if (other.tlvBytes == null) return false
                if (!tlvBytes.contentEquals(other.tlvBytes)) return false
            } else if (other.tlvBytes != null) return false
            if (posEntryMode != other.posEntryMode) return false
            if (cardStatusQueue != other.cardStatusQueue) return false
            if (scaOriginalPaymentId != other.scaOriginalPaymentId) return false

            return true
        }

        /**
         * contentHashCode matches the content-based equals, so two Success values with equal bytes
         * in separate arrays hash alike; each field folds in with the usual 31 multiplier, and
         * null contributes 0.
         */
        override fun hashCode(): Int {
            var result = tlvBytes?.contentHashCode() ?: 0
            result = 31 * result + posEntryMode.hashCode()
            result = 31 * result + (cardStatusQueue?.hashCode() ?: 0)
            result = 31 * result + (scaOriginalPaymentId?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * ScaStepUpRequired passes the PIN block and key through to the base class, unlike Success.
     */
    data class ScaStepUpRequired(
        override val tlvBytes: ByteArray? = null,
        override val scaOriginalPaymentId: String? = null,
        override val pinData: String? = null,
        override val pinKey: String? = null,
        override val posEntryMode: PosEntryMode
    ) : EmvTransactionResponse(
        tlvBytes = tlvBytes,
        scaOriginalPaymentId = scaOriginalPaymentId,
        pinData = pinData,
        pinKey = pinKey,
        posEntryMode = posEntryMode
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as ScaStepUpRequired

            // Same null and content rules for tlvBytes as in Success.equals.
            if (tlvBytes != null) {
                if (other.tlvBytes == null) return false
                if (!tlvBytes.contentEquals(other.tlvBytes)) return false
            } else if (other.tlvBytes != null) return false
            if (scaOriginalPaymentId != other.scaOriginalPaymentId) return false
            if (pinData != other.pinData) return false
            if (pinKey != other.pinKey) return false

            return posEntryMode == other.posEntryMode
        }

        override fun hashCode(): Int {
            var result = tlvBytes?.contentHashCode() ?: 0
            result = 31 * result + (scaOriginalPaymentId?.hashCode() ?: 0)
            result = 31 * result + (pinData?.hashCode() ?: 0)
            result = 31 * result + (pinKey?.hashCode() ?: 0)
            result = 31 * result + posEntryMode.hashCode()
            return result
        }
    }

    /**
     * Empty has no TLV bytes, so the helpers below receive null from tlvBytes.
     */
    object Empty : EmvTransactionResponse(
        tlvBytes = null, scaOriginalPaymentId = null,
        pinData = null, pinKey = null, posEntryMode = PosEntryMode.UNSPECIFIED
    )

    /**
     * A swiped card has no TLV data, so tlvBytes is fixed to null and the card details live in
     * magSwipeSummary. The generated equals is kept because no array field is declared here.
     */
    data class MagSwipeTransaction(
        override val pinData: String? = null,
        override val pinKey: String? = null,
        val magSwipeSummary: MagSwipeSummary,
        override val posEntryMode: PosEntryMode,
        override val scaOriginalPaymentId: String? = null,
        val cardStatusQueue: BlockingQueue<EmvCardData>? = null,
    ) : EmvTransactionResponse(
        tlvBytes = null, scaOriginalPaymentId = scaOriginalPaymentId,
        pinData = pinData, pinKey = pinKey, posEntryMode = posEntryMode
    )

    /**
     * Marker outcome with no data. It and RestartTransactionWithInsertCard differ only by which
     * object is returned.
     */
    object RestartTransactionWithNewCard : EmvTransactionResponse(
        tlvBytes = null,
        scaOriginalPaymentId = null,
        pinData = null,
        pinKey = null,
        posEntryMode = PosEntryMode.UNSPECIFIED
    )

    object RestartTransactionWithInsertCard : EmvTransactionResponse(
        tlvBytes = null,
        scaOriginalPaymentId = null,
        pinData = null,
        pinKey = null,
        posEntryMode = PosEntryMode.UNSPECIFIED
    )

    // ------------------------------------------------------------------------
    // Helper methods
    // ------------------------------------------------------------------------

    /**
     * Returns a decoded list of TLV objects based on the embedded [tlvBytes].
     */
    val decodeTLV: List<TLVObject> get() = TLVParser.decode(tlvBytes)

    /**
     * Returns the TLV bytes as a hex-encoded string.
     */
    fun getEncodeTLV(): String {
        /**
         * Any exception from the hex conversion yields an empty string instead of reaching the
         * caller.
         */
        return try {
            HexUtil.bytesToHexStrings(tlvBytes)
        } catch (e: Exception) {
            ""
        }
    }


    /**
     * Returns the data of the first outcome template found, checked in fixed priority: approved,
     * then online authorisation required, then declined. For example, if both an approved and a
     * declined template are present, the approved data wins. If none is found, it returns an empty
     * string.
     */
    val extractTemplate: String get() {
        // Decoded once into a local because every read of decodeTLV parses the bytes again.
        val tlvs = decodeTLV

        return when {
            CommandUtil.firstMatch(tlvs, Description.Transaction_Approved) != null -> {
                CommandUtil.firstMatch(tlvs, Description.Transaction_Approved)!!.data
            }

            CommandUtil.firstMatch(tlvs, Description.Online_Authorisation_Required) != null -> {
                CommandUtil.firstMatch(tlvs, Description.Online_Authorisation_Required)!!.data
            }

            CommandUtil.firstMatch(tlvs, Description.Transaction_Declined) != null -> {
                CommandUtil.firstMatch(tlvs, Description.Transaction_Declined)!!.data
            }

            else -> ""
        }
    }

    /**
     * Formats the decoded TLV data into a STRING representation
     *
     */
    fun getFormat(): String {
        val tlvList = decodeTLV
        // Only a starting capacity, 32 characters per tag; ten tags reserve 320, and the builder
        // grows past that if needed.
        val approxSize = tlvList.size * 32 // Estimate needed size
        val sb = StringBuilder(approxSize)
        for (tlv in tlvList) {
            val itemName = tlv.tag.description.toString()
            val itemData = tlv.rawData
            // Each tag is written with its own toString, one per line.
            sb.append(tlv).append("\n")
        }
        return sb.toString()
    }

    /**
     * True only when an approved template is present. Like the other helpers, it re-decodes
     * tlvBytes on every read.
     */
    val isDeferredAuth: Boolean get() = CommandUtil.firstMatch(decodeTLV, Description.Transaction_Approved) != null
}
