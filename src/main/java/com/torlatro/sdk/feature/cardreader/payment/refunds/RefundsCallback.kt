/*
 * Helpers for reading refund backend responses: lenient JSON accessors that return null instead of
 * throwing, and a mapping from backend refund result codes to RefundFailureReason values built
 * with the given Translations.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.feature.cardreader.readers.core.Translations

import org.json.JSONException
import org.json.JSONObject

private const val REFUND_RESULT_ALREADY_REFUNDED = "#AlreadyRefunded"
private const val REFUND_RESULT_BLOCKED_BY_ACQUIRER = "#RefundNotApprovedByAcquirer"
private const val REFUND_RESULT_EXPIRED = "#RefundDateExpired"
private const val REFUND_RESULT_FAILED = "#RefundFailed"
private const val REFUND_RESULT_INSUFFICIENT_FUNDS = "#RefundInsufficientFunds"
private const val REFUND_RESULT_INTERNAL_ERROR = "#RefundUnknownError"
private const val REFUND_RESULT_INVALID_TOKEN = "#InvalidToken"
private const val REFUND_RESULT_PARTIAL_NOT_ALLOWED = "#RefundOnlyFullAmoutAllowed"
private const val REFUND_RESULT_TOO_HIGH = "#RefundAmountExceedOriginalAmount"

/**
 * Returns null instead of throwing when the key is missing or its value cannot be read as a
 * boolean, so callers can tell an absent flag from false.
 */
internal fun JSONObject.getBooleanOrNull(key: String): Boolean? {
    return try {
        getBoolean(key)
    } catch (e: JSONException) {
        null
    }
}

internal fun String?.toJsonObjectOrNull(): JSONObject? {
    return try {
        // A null receiver returns null from inside the argument, so the constructor never runs;
        // malformed text throws JSONException, which is caught below and also gives null.
        JSONObject(this ?: return null)
    } catch (e: JSONException) {
        null
    }
}

/**
 * Matching is exact and case-sensitive: "#InvalidToken" gives NotAuthorized, but "#invalidtoken"
 * falls to else and gives Failed. The generic failure code, the acquirer rejection code and any
 * unknown code all give Failed, so every string yields a reason.
 */
internal fun String.toRefundFailureReason(translations: Translations): RefundFailureReason {
    return when (this) {
        REFUND_RESULT_ALREADY_REFUNDED -> RefundFailureReason.AlreadyRefunded(translations)
        REFUND_RESULT_INTERNAL_ERROR -> RefundFailureReason.TechnicalError(translations)
        REFUND_RESULT_FAILED -> RefundFailureReason.Failed(translations)
        REFUND_RESULT_BLOCKED_BY_ACQUIRER -> RefundFailureReason.Failed(translations)
        REFUND_RESULT_PARTIAL_NOT_ALLOWED -> RefundFailureReason.PartialRefundNotSupported(translations)
        REFUND_RESULT_TOO_HIGH -> RefundFailureReason.AmountTooHigh(translations)
        REFUND_RESULT_INSUFFICIENT_FUNDS -> RefundFailureReason.InsufficientFunds(translations)
        REFUND_RESULT_INVALID_TOKEN -> RefundFailureReason.NotAuthorized(translations)
        REFUND_RESULT_EXPIRED -> RefundFailureReason.RefundExpired(translations)
        else -> RefundFailureReason.Failed(translations)
    }
}
