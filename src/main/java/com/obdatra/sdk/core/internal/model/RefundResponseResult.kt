/*
 * Wraps an optional EMV payment response and its status, and exposes each field as a receipt-ready
 * value with a fallback when the response or field is null. Most fields are computed once at
 * construction, while statusCode, verificationMethod, createdAt and isTransactionApproved are
 * recomputed on every read.
 */
package com.obdatra.sdk.core.internal.model

import com.google.gson.Gson
import com.obdatra.sdk.core.internal.ext.toISO
import com.obdatra.sdk.core.internal.ext.toMask
import com.obdatra.sdk.core.internal.types.HipsEmvPaymentStatus
import com.obdatra.sdk.hips.common.model.AuthorizationMethod
import com.obdatra.sdk.hips.common.model.TransactionStatus
import com.obdatra.sdk.hips.common.model.VerificationMethod

internal data class RefundResponseResult(
    val hipsEmvPaymentResponse: HipsEmvPaymentResponse?,
    val emvPaymentStatus: HipsEmvPaymentStatus,
    val isTestMode: Boolean
) {
    /**
     * A null response or a null id yields "-". The same fallback applies to most string fields
     * below.
     */
    val transactionId: String =
        hipsEmvPaymentResponse?.id ?: "-"

    val transactionShortId: String =
        hipsEmvPaymentResponse?.short_id ?: "-"

    /**
     * This initializer can read isTransactionApproved before that property's declaration because
     * it is a getter that depends only on the constructor parameter emvPaymentStatus.
     */
    val transactionStatus: String =
        if (isTransactionApproved) TransactionStatus.SUCCESSFUL.type else TransactionStatus.FAILED.type

    fun getReceiptData(terminalSettings: TerminalSettings, amountResult: AmountResult): String {
        return when(hipsEmvPaymentResponse) {
            null -> {
                "-"
            }
            else -> {
                // Gson serializes receipt_data to JSON. If receipt_data is null, Gson returns the
                // text "null", not "-".
                Gson().toJson(hipsEmvPaymentResponse.receipt_data)
            }
        }
    }

    val authorizationCode: String =
        hipsEmvPaymentResponse?.authorization_code ?: "000000"

    val statusCode: String
        get() = hipsEmvPaymentResponse?.status_code ?: "05"

    val authorizationMethod: String =
        AuthorizationMethod.ONLINE.type

    val source: String =
        hipsEmvPaymentResponse?.source ?: "card"

    val sourceScheme: String =
        hipsEmvPaymentResponse?.source_scheme ?: "card"

    /**
     * The result is null when the response, card or pan is missing. It is "-" only when toMask
     * throws.
     */
    val sourceAccountMasked: String? =
        try {
            hipsEmvPaymentResponse?.card?.pan?.toMask()
        } catch (e: Exception) {
            "-"
        }

    val verificationMethod: String
        get() = hipsEmvPaymentResponse?.cardholder_verification_method ?: VerificationMethod.CRYPTOGRAM.type

    val sourceName: String =
        hipsEmvPaymentResponse?.cardholder_name ?: "-"

    val sourceApplicationName: String =
        hipsEmvPaymentResponse?.emv_application_name ?: "-"

    val aid: String =
        hipsEmvPaymentResponse?.aid ?: "-"

    val tvr: String =
        hipsEmvPaymentResponse?.tvr ?: "-"

    val tsi: String =
        hipsEmvPaymentResponse?.tsi ?: "-"

    val receiptInfo: String =
        hipsEmvPaymentResponse?.receipt_string ?: "-"

    /**
     * Without a response, each read formats the current time with toISO, so two reads can differ.
     */
    val createdAt: String
        get() = hipsEmvPaymentResponse?.created_at ?: System.currentTimeMillis().toISO()

    /**
     * Only AUTHORIZED and SUCCESSFULL count as approved. Every other status, including new enum
     * values, is treated as failed.
     */
    val isTransactionApproved: Boolean
        get() = when (emvPaymentStatus) {
            HipsEmvPaymentStatus.AUTHORIZED,
            HipsEmvPaymentStatus.SUCCESSFULL -> true

            else -> false
        }
}
