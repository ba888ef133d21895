package com.torlatro.sdk.feature.cardreader.payment

/**
 * What the backend answers when it approves a card payment (see TransactionApprovedPayloadParser
 * for the JSON keys). [state] is the EMV protocol state and [result] the EMV conversation result.
 */
class TransactionApprovedPayload(
    val state: String,
    val result: String,
    val amount: Long,
    val signatureRequired: Boolean,
    val signatureOptional: Boolean = false,
    val signaturePermissive: Boolean = false,
    val cardHolderName: String? = null,
    val cardLastDigits: String? = null,
    val applicationIdentifier: String? = null,
    val cardHash: String? = null,
    val referenceNumber: String? = null,
    val cardType: String? = null,
    val tsi: String? = null,
    val cardPaymentEntryMode: String? = null,
    val cardholderVerificationMethod: String? = null,
    val tvr: String? = null,
    val cardIssuingBank: String? = null,
    val maskedPan: String? = null,
    val applicationName: String? = null,
    val authorizationCode: String? = null,
    val cardPaymentUUID: String? = null,
    val suggestionEmail: String? = null,
    val suggestionPhone: String? = null,
    val suggestionPhoneCountryCode: String? = null,
    val installmentAmount: Long = 0,
    val nrOfInstallments: Int = 0,
    val mxFiid: String? = null,
    val mxCardType: String? = null,
    val mxPaymentMethod: Int? = null,
    val gratuityAmount: Long? = null,
    val reference: TransactionReference? = null
)

/**
 * The part of an approval the caller of the SDK gets back. The gratuity is the one the payload
 * names, else the one the reference carries under "gratuityAmount".
 */
internal fun TransactionApprovedPayload.toResult(): Transaction.ResultPayload = Transaction.ResultPayload(
    amount = amount,
    gratuityAmount = gratuityAmount ?: reference?.extra("gratuityAmount")?.toLongOrNull(),
    cardType = cardType,
    cardPaymentEntryMode = cardPaymentEntryMode,
    cardholderVerificationMethod = cardholderVerificationMethod,
    tsi = tsi,
    tvr = tvr,
    cardIssuingBank = cardIssuingBank,
    maskedPan = maskedPan,
    applicationName = applicationName,
    authorizationCode = authorizationCode,
    applicationIdentifier = applicationIdentifier,
    referenceNumber = referenceNumber,
    cardPaymentUUID = cardPaymentUUID,
    installmentAmount = installmentAmount,
    nrOfInstallments = nrOfInstallments,
    reference = reference
)
