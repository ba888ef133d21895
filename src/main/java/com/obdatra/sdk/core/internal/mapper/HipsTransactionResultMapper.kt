/*
 * Builds the public HipsTransactionResult from three inputs. The processing response supplies
 * identifiers, status, card and authorization details; AmountResult supplies every amount and the
 * currency; TerminalSettings supplies terminal and merchant identity plus the pending-work flags.
 * Caller-side state such as cancellation, test mode, offline storage and error details is passed
 * in directly and copied through. The mapper holds no state, so calls are independent of each
 * other.
 */
package com.obdatra.sdk.core.internal.mapper

import com.obdatra.sdk.core.internal.model.AmountResult
import com.obdatra.sdk.core.internal.model.HipsTransactionResponseResult
import com.obdatra.sdk.core.internal.model.TerminalSettings
import com.obdatra.sdk.core.internal.types.HipsResultResponder
import com.obdatra.sdk.hips.common.model.HipsTransactionResult
import com.obdatra.sdk.hips.common.model.TransactionType

/**
 * Stateless singleton whose only member is map.
 */
internal object HipsTransactionResultMapper {

    /**
     * A null transactionType becomes an empty string, a null errorMessage becomes empty and a null
     * sdkCode becomes -1, so none of these three reach the result as null. Receipt data is the one
     * field built from more than one input: the response creates it using both the terminal
     * settings and the amounts.
     */
    fun map(
        amountResult: AmountResult,
        hipsTransactionResponseResult: HipsTransactionResponseResult,
        resultResponder: HipsResultResponder,
        terminalSettings: TerminalSettings,
        transactionType: TransactionType? = null,
        isStoreOfflineSuccess: Boolean,
        isTransactionCancelled: Boolean,
        isTestMode: Boolean,
        errorCode: String,
        errorMessage: String?,
        sdkCode: Int?,
        ): HipsTransactionResult {
        // requiresTransactionUpload is true when this transaction was just stored offline or the
        // terminal already has an offline batch waiting; for example, isStoreOfflineSuccess=false
        // with isOfflineBatchAvailable=true still gives true. requiresParameterDownload mirrors
        // isUpdatesAvailable. softwareVersion is a fixed string literal, not a value read at run
        // time, and responder takes the source of the passed HipsResultResponder.
        return HipsTransactionResult(
            createdAt = hipsTransactionResponseResult.getCreatedAt(),
            transactionID = hipsTransactionResponseResult.getTransactionId(),
            transactionShortId = hipsTransactionResponseResult.getTransactionShortId(),
            transactionStatus = hipsTransactionResponseResult.getTransactionStatus(),
            transactionType = transactionType?.type ?: "",
            sourceAccountMasked = hipsTransactionResponseResult.sourceAccountMasked,
            sourceScheme = hipsTransactionResponseResult.sourceScheme,
            sourceName = hipsTransactionResponseResult.sourceName,
            sourceMethod = hipsTransactionResponseResult.sourceMethod,
            sourceApplicationName = hipsTransactionResponseResult.sourceApplicationName,
            source = hipsTransactionResponseResult.source,
            authorizationCode = hipsTransactionResponseResult.getAuthorizationCode(),
            authorizationMethod = hipsTransactionResponseResult.getAuthorizationMethod(),
            statusCode = hipsTransactionResponseResult.statusCode,
            aid = hipsTransactionResponseResult.aid,
            tvr = hipsTransactionResponseResult.tvr,
            tsi = hipsTransactionResponseResult.tsi,
            receiptInfo = hipsTransactionResponseResult.receiptInfo,
            receiptData = hipsTransactionResponseResult.getReceiptData(
                terminalSettings = terminalSettings,
                amountResult = amountResult
            ),
            verificationMethod = hipsTransactionResponseResult.getVerificationMethod(),
            amountTransaction = amountResult.grossAmount,
            amountGratuity = amountResult.tipAmount,
            amountCashback = amountResult.cashbackAmount,
            amountCurrencyCode = amountResult.currencyCode,
            taxVat = amountResult.taxVat,
            transactionApproved = hipsTransactionResponseResult.isTransactionApproved(),
            requiresTransactionUpload = isStoreOfflineSuccess || terminalSettings.isOfflineBatchAvailable,
            requiresParameterDownload = terminalSettings.isUpdatesAvailable,
            cardFingerprint = hipsTransactionResponseResult.cardFingerprint,
            terminalID = terminalSettings.terminalId,
            merchantName = terminalSettings.merchantName,
            merchantId = terminalSettings.merchantId,
            merchantCompanyNumber = terminalSettings.merchantCompanyNumber,
            merchantTaxVatNumber = terminalSettings.merchantTaxVatNumber,
            merchantAddressLine1 = terminalSettings.merchantAddressLine1,
            merchantAddressLine2 = terminalSettings.merchantAddressLine2,
            merchantCity = terminalSettings.merchantCity,
            merchantRegion = terminalSettings.merchantRegion,
            merchantCountry = terminalSettings.merchantCountry,
            merchantPhone = terminalSettings.merchantPhone,
            merchantLatitude = terminalSettings.merchantLatitude,
            merchantLongitude = terminalSettings.merchantLongitude,
            transactionCancelled = isTransactionCancelled,
            errorCode = errorCode,
            errorMessage = errorMessage.orEmpty(),
            sdkCode = sdkCode ?: -1,
            responder = resultResponder.source,
            softwareVersion = "1.3.1-1a76d27",
            test = isTestMode,
        )
    }
}
