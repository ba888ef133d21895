/*
 * Turns an approved-transaction JSON response into a TransactionApprovedPayload.
 * EMV_PROTOCOL_STATE, AMOUNT and EMV_CONVERSATION_RESULT are required and are checked in that
 * order, so the first one missing supplies the IOException message. Every other field falls back
 * to null, false or zero. JSON errors raised while reading are rewrapped as IOException, so
 * callers of parse handle one exception type.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class TransactionApprovedPayloadParser : Response.Parser<TransactionApprovedPayload> {
    @Throws(IOException::class)
    override fun parse(json: JSONObject): TransactionApprovedPayload {
        try {
            // optJSONObject yields null when REFERENCES is absent or is not an object, and that
            // null is passed to TransactionReference.fromJSON as it is.
            val referencesJSON = json.optJSONObject("REFERENCES")
            val protocolState = json.getStringOrNull("EMV_PROTOCOL_STATE") ?: throw IOException("EMV_PROTOCOL_STATE field is missed or null")
            // -1 serves as the absence marker. optLong returns it for a missing or non-numeric
            // AMOUNT, and takeIf turns it into null so the elvis throws. An AMOUNT sent as -1
            // therefore fails the same way, while 0 passes.
            val amount = json.optLong("AMOUNT", -1).takeIf { it != -1L } ?: throw IOException("AMOUNT field is missed or null")
            val conversationResult = json.getStringOrNull("EMV_CONVERSATION_RESULT") ?: throw IOException("EMV_CONVERSATION_RESULT field is missed or null")

            // optional
            val signatureRequired = json.optBoolean("SIGNATURE_REQUIRED", false)
            // Each signature flag reads as false when it is absent or is not a boolean, so a
            // response without them yields all three false.
            val signatureOptional = json.optBoolean("SIGNATURE_OPTIONAL", false)
            val signaturePermissive = json.optBoolean("SIGNATURE_PERMISSIVE", false)
            val cardholderName = json.getStringOrNull("CARDHOLDER_NAME")
            val cardLastDigits = json.getStringOrNull("CARD_LAST_DIGITS")
            val applicationIdentifier = json.getStringOrNull("APPLICATION_IDENTIFIER")
            val cardHash = json.getStringOrNull("CARD_HASH")
            val referenceNumber = json.getStringOrNull("REFERENCE_NUMBER")
            val cardType = json.getStringOrNull("CARD_TYPE")
            val tsi = json.getStringOrNull("TSI")
            val cardPaymentEntryMode = json.getStringOrNull("CARD_PAYMENT_ENTRY_MODE")
            val cardholderVerificationMethod = json.getStringOrNull("CARDHOLDER_VERIFICATION_METHOD")
            val tvr = json.getStringOrNull("TVR")
            val cardIssuingBank = json.getStringOrNull("CARD_ISSUING_BANK")
            val maskedPan = json.getStringOrNull("MASKED_PAN")
            val applicationName = json.getStringOrNull("APPLICATION_NAME")
            val authorizationCode = json.getStringOrNull("AUTHORIZATION_CODE")
            // optional
            val emvCardPaymentUUID  = json.getStringOrNull("CARD_PAYMENT_UUID")

            // optional
            val lastReceiptEmail = json.getStringOrNull("LAST_RECEIPT_EMAIL")
            val lastReceiptPhoneNumber = json.getStringOrNull("LAST_RECEIPT_PHONE_NUMBER")
            val lastReceiptCountryCode = json.getStringOrNull("LAST_RECEIPT_COUNTRY_CODE")

            // These default to 0 rather than null, so a response without installment fields yields
            // installmentAmount 0 and nrOfInstallments 0.
            val installmentAmount = json.optLong("INSTALLMENT_AMOUNT", 0)
            val numberOfInstallments = json.optInt("NR_OF_INSTALLMENTS", 0)

            val mxFiid = json.getStringOrNull("MX_FIID")
            val mxCardType = json.getStringOrNull("MX_CARD_TYPE")
            // Unlike AMOUNT, a missing MX_PAYMENT_METHOD is not an error. The -1 default becomes
            // null, so absent gives null, 2 gives 2, and -1 also gives null.
            val mxPaymentMethod = json.optInt("MX_PAYMENT_METHOD", -1).takeIf { it != -1 }
            // This runs only after every required check has passed, so a missing required field
            // throws before the references are read.
            val cardPaymentReference = TransactionReference.fromJSON(referencesJSON)
            return TransactionApprovedPayload(
                state = protocolState,
                result = conversationResult,
                amount = amount,
                signatureRequired = signatureRequired,
                signatureOptional = signatureOptional,
                signaturePermissive = signaturePermissive,
                cardHolderName = cardholderName,
                cardLastDigits = cardLastDigits,
                applicationIdentifier = applicationIdentifier,
                cardHash = cardHash,
                referenceNumber = referenceNumber,
                cardType = cardType,
                tsi = tsi,
                cardPaymentEntryMode = cardPaymentEntryMode,
                cardholderVerificationMethod = cardholderVerificationMethod,
                tvr = tvr,
                cardIssuingBank = cardIssuingBank,
                maskedPan = maskedPan,
                applicationName = applicationName,
                authorizationCode = authorizationCode,
                cardPaymentUUID = emvCardPaymentUUID,
                suggestionEmail = lastReceiptEmail,
                suggestionPhone = lastReceiptPhoneNumber,
                suggestionPhoneCountryCode = lastReceiptCountryCode,
                installmentAmount = installmentAmount,
                nrOfInstallments = numberOfInstallments,
                mxFiid = mxFiid,
                mxCardType = mxCardType,
                mxPaymentMethod = mxPaymentMethod,
                reference = cardPaymentReference
            )
        } catch (e: JSONException) {
            // Only JSONException is rewrapped here. The IOExceptions thrown above for missing
            // fields pass through with their own messages.
            throw IOException("Syntax error", e)
        }
    }
}
