/*
 * Merges a server payment response with terminal EMV data into the string fields used for results
 * and receipts. Each field takes the server value first. If that is absent, some fields fall back
 * to decoded terminal TLV data, and cardholder-facing card details only do so in offline mode.
 * Otherwise the field becomes "-" or a fixed default. Approval depends only on emvPaymentStatus,
 * which drives both statusCode and getTransactionStatus. Properties are computed once at
 * construction, while the get methods are evaluated on every call.
 */
package com.obdatra.sdk.core.internal.model

import com.google.gson.Gson
import com.obdatra.sdk.core.internal.ext.sha256
import com.obdatra.sdk.core.internal.ext.toAId
import com.obdatra.sdk.core.internal.ext.toApplicationName
import com.obdatra.sdk.core.internal.ext.toCardHolderName
import com.obdatra.sdk.core.internal.ext.toCardMask
import com.obdatra.sdk.core.internal.ext.toISO
import com.obdatra.sdk.core.internal.ext.toMask
import com.obdatra.sdk.core.internal.ext.toMoney
import com.obdatra.sdk.core.internal.ext.toReceiptInfo
import com.obdatra.sdk.core.internal.ext.toTerminalVerificationResult
import com.obdatra.sdk.core.internal.ext.toTransactionStatusInfo
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.EmvTransactionResponse
import com.obdatra.sdk.core.internal.types.HipsEmvPaymentStatus
import com.obdatra.sdk.hips.common.model.AuthorizationMethod
import com.obdatra.sdk.hips.common.model.SourceMethod
import com.obdatra.sdk.hips.common.model.TransactionStatus
import com.obdatra.sdk.hips.common.model.VerificationMethod

/**
 * Combined model
 * [hipsEmvPaymentResponse] if not null -> online payment
 * [emvTransactionResponse] -> terminal data, used as fallback (card data only when [isOfflineMode])
 */
internal data class HipsTransactionResponseResult(
    val hipsEmvPaymentResponse: HipsEmvPaymentResponse?,
    val emvTransactionResponse: EmvTransactionResponse? = null,
    val emvPaymentStatus: HipsEmvPaymentStatus,
    val defaultSourceMethod: SourceMethod,
    val isOfflineMode: Boolean,
) {
    /**
     * Without a server response the code is derived from approval, for example AUTHORIZED gives
     * "00" and DECLINED-like statuses give "05". isTransactionApproved reads only the constructor
     * parameter emvPaymentStatus, so calling it during initialization sees a set value.
     */
    val statusCode: String =
        hipsEmvPaymentResponse?.status_code ?: if (isTransactionApproved()) "00" else "05"

    val source: String = hipsEmvPaymentResponse?.source ?: "card"
    val sourceScheme: String = hipsEmvPaymentResponse?.source_scheme ?: "card"
    /**
     * Any exception from masking or TLV decoding becomes "-" rather than failing construction. The
     * same pattern applies to the other try blocks.
     */
    val sourceAccountMasked: String = try {
        hipsEmvPaymentResponse?.card?.pan?.toMask()
            ?: (if (isOfflineMode) emvTransactionResponse?.decodeTLV?.toCardMask() else null) ?: "-"
    } catch (e: Exception) {
        "-"
    }

    val sourceName: String = try {
        hipsEmvPaymentResponse?.cardholder_name
            ?: (if (isOfflineMode) emvTransactionResponse?.decodeTLV?.toCardHolderName() else null)
            ?: "-"
    } catch (e: Exception) {
        "-"
    }
    val sourceApplicationName: String = try {
        hipsEmvPaymentResponse?.emv_application_name
            ?: (if (isOfflineMode) emvTransactionResponse?.decodeTLV?.toApplicationName() else null) ?: "-"
    } catch (e: Exception) {
        "-"
    }
    val sourceMethod: String = hipsEmvPaymentResponse?.source_method
        ?: defaultSourceMethod.type

    /**
     * Unlike the masked account, name, application name and receipt info, aid falls back to
     * terminal TLV data even when not in offline mode. tvr and tsi behave the same way.
     */
    val aid: String = try {
        hipsEmvPaymentResponse?.aid ?: emvTransactionResponse?.decodeTLV?.toAId()
        ?: "-"
    } catch (e: Exception) {
        "-"
    }
    val tvr: String = try {
        hipsEmvPaymentResponse?.tvr
            ?: emvTransactionResponse?.decodeTLV?.toTerminalVerificationResult()
            ?: "-"
    } catch (e: Exception) {
        "-"
    }
    val tsi: String = try {
        hipsEmvPaymentResponse?.tsi
            ?: emvTransactionResponse?.decodeTLV?.toTransactionStatusInfo()
            ?: "-"
    } catch (e: Exception) {
        "-"
    }
    val receiptInfo: String = try {
        hipsEmvPaymentResponse?.receipt_string
            ?: (if (isOfflineMode) emvTransactionResponse?.decodeTLV?.toReceiptInfo() else null) ?: "-"
    } catch (e: Exception) {
        "-"
    }
    /**
     * The fingerprint has no terminal fallback, so it is "-" whenever the server response is
     * absent.
     */
    val cardFingerprint: String = hipsEmvPaymentResponse?.card?.fingerprint ?: "-"

    fun getAuthorizationCode(): String {
        return hipsEmvPaymentResponse?.authorization_code ?: "000000"
    }

    fun getAuthorizationMethod(): String {
        return when {
            isOfflineMode -> AuthorizationMethod.OFFLINE
            else -> AuthorizationMethod.ONLINE
        }.type
    }

    fun getCreatedAt(): String {
        // Without a server response this returns the current time, so repeated calls give
        // different values.
        return hipsEmvPaymentResponse?.created_at ?: System.currentTimeMillis().toISO()
    }

    /**
     * A server response always wins and its receipt_data is serialized to JSON. The offline
     * receipt is built only when the server response is null. In that branch getTransactionShortId
     * always yields "-", and the date is today formatted as yyyy-MM-dd.
     */
    fun getReceiptData(terminalSettings: TerminalSettings, amountResult: AmountResult): String {
        return if (hipsEmvPaymentResponse != null) {
            hipsEmvPaymentResponse.receipt_data
                .let {
                    Gson().toJson(it)
                }
        } else if (isOfflineMode) {
            Gson().toJson(
                ReceiptData.createOffline(
                    terminalSettings,
                    aid,
                    getTransactionShortId(),
                    sourceAccountMasked,
                    sourceApplicationName,
                    amountResult.currencyCode,
                    amountResult.grossAmount.toMoney().toString(),
                    System.currentTimeMillis()
                        .toISO("yyyy-MM-dd")
                )
            )
        } else {
            "-"
        }
    }

    /**
     * Without a server id, the id is the SHA-256 of the terminal template. Any exception during
     * hashing yields "-".
     */
    fun getTransactionId(): String {
        return try {
            hipsEmvPaymentResponse?.id ?: emvTransactionResponse?.extractTemplate
                ?.sha256()
            ?: "-"
        } catch (e: Exception) {
            "-"
        }
    }

    fun getTransactionShortId(): String {
        return hipsEmvPaymentResponse?.short_id ?: "-"
    }

    fun getTransactionStatus(): String {
        return when {
            isTransactionApproved() -> TransactionStatus.SUCCESSFUL
            else -> TransactionStatus.FAILED
        }.type
    }

    /**
     * The default is CRYPTOGRAM when the server response gives no verification method, including
     * all offline results.
     */
    fun getVerificationMethod(): String {
        return hipsEmvPaymentResponse?.cardholder_verification_method
            ?: VerificationMethod.CRYPTOGRAM.type
    }

    /**
     * Only AUTHORIZED and SUCCESSFULL count as approved, and every other status maps to failed.
     */
    fun isTransactionApproved(): Boolean {
        return when (emvPaymentStatus) {
            HipsEmvPaymentStatus.AUTHORIZED,
            HipsEmvPaymentStatus.SUCCESSFULL,
            -> true

            else -> false
        }
    }
}
