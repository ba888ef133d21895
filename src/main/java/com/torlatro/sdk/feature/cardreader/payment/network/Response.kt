/*
 * Collects package-internal JSON and Response helpers for the payment network parsers. Lookups
 * that return null and an RFC 3339 date parser support the parsers. Each Response.toX function
 * runs Response.payload with a new parser of the matching type, and updateCardPaymentUUID copies
 * an approved payload with a new card payment UUID.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.refundsManager

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

internal fun JSONObject.getArrayOrNull(key: String) = this.optJSONArray(key)

/**
 * Passing null as the fallback makes a missing key come back as null instead of an empty string,
 * which is how the parsers detect required fields.
 */
internal fun JSONObject.getStringOrNull(key: String): String? = this.optString(key, null)

/**
 * A new SimpleDateFormat is built on each call, so no formatter instance is shared. The text must
 * contain milliseconds and a zone that the Z letter accepts, and anything else fails to parse.
 */
internal fun String.toDateRFC3339(): Date? = try {
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC")}.parse(this)
} catch (e: ParseException) {
    // A parse failure is logged and turned into null, so one bad date does not fail the whole
    // payload.
    Log.refundsManager.e("Failed to parse date $this", e)
    null
}

/**
 * Each converter builds a new parser on every call and lets its IOException propagate to the
 * caller.
 */
@Throws(IOException::class)
internal fun Response.toTransactionPayload(): TransactionPayload = payload(TransactionPayloadParser())

@Throws(IOException::class)
internal fun Response.toTransactionApprovedPayload(): TransactionApprovedPayload = payload(TransactionApprovedPayloadParser())

@Throws(IOException::class)
internal fun Response.toTransactionCommandsPayload(): TransactionCommandsPayload = payload(TransactionCommandsPayloadParser())

@Throws(IOException::class)
internal fun Response.toTransactionDeclinedPayload(): TransactionDeclinedPayload = payload(TransactionDeclinedPayloadParser())

@Throws(IOException::class)
internal fun Response.toSignaturePayload(): SignaturePayload = payload(SignaturePayloadParser())

@Throws(IOException::class)
internal fun Response.toTransactionCommandAndFinishedPayload(): TransactionCommandAndFinishedPayload = payload(TransactionCommandAndFinishedPayloadParser())

/**
 * originalAmount is not in the response, so the caller supplies it and the RefundPayload carries
 * both amounts.
 */
@Throws(IOException::class)
internal fun Response.toRefundPayload(originalAmount: Long): RefundPayload = payload(RefundPayloadParser(originalAmount))

/**
 * Rebuilds the payload with cardPaymentUUID replaced and the listed fields copied. The first four
 * arguments are positional, so they depend on the constructor's parameter order. Any constructor
 * parameter not listed here takes its default, so a new field must be added here for its value to
 * survive.
 */
internal fun TransactionApprovedPayload.updateCardPaymentUUID(uuid: String) = TransactionApprovedPayload(
    state,
    result,
    amount,
    signatureRequired,
    cardHolderName = cardHolderName,
    cardLastDigits = cardLastDigits,
    applicationIdentifier = applicationIdentifier,
    cardHash = cardHash,
    referenceNumber = referenceNumber,
    cardType = cardType,
    tsi = tsi,
    cardPaymentEntryMode = cardPaymentEntryMode,
    tvr = tvr,
    cardIssuingBank = cardIssuingBank,
    maskedPan = maskedPan,
    applicationName = applicationName,
    authorizationCode = authorizationCode,
    cardPaymentUUID = uuid,
    suggestionEmail = suggestionEmail,
    suggestionPhone = suggestionPhone,
    suggestionPhoneCountryCode = suggestionPhoneCountryCode,
    installmentAmount = installmentAmount,
    nrOfInstallments = nrOfInstallments,
    mxFiid = mxFiid,
    mxCardType = mxCardType,
    reference = reference,
    signatureOptional = signatureOptional,
    signaturePermissive = signaturePermissive,
    cardholderVerificationMethod = cardholderVerificationMethod,
    mxPaymentMethod = mxPaymentMethod
)
