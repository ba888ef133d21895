/*
 * Translates each low-level transaction failure into the CardPaymentResult returned to the caller,
 * passing the reader connection type through unchanged. Cancellations and timeouts by the user,
 * the reader or the backend become Canceled. A few failures map to dedicated CardFailureReason
 * types such as IllegalArguments, NetworkError, NotAuthorized, BelowMinimum and AboveMaximum.
 * Every other failure becomes TechnicalError, labelled with a string naming the failure. Only the
 * backend branches carry a transactionId forward.
 */
@file:JvmName("CardPaymentResultKt")

package com.torlatro.sdk.feature.cardreader.ui.payment

import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason

/**
 * The when is the expression body and has no else branch, so it compiles only while every case of
 * TransactionFailureReason has a branch; a new failure type needs its own line here. The inferred
 * return type is CardPaymentResult, the common supertype of all the branches.
 */
internal fun TransactionFailureReason.toPaymentResult(readerConnectionType: String?) = when (this) {
    is TransactionFailureReason.InvalidArguments -> CardPaymentResult.Failed(CardFailureReason.IllegalArguments(), readerConnectionType)
    is TransactionFailureReason.NetworkError -> CardPaymentResult.Failed(CardFailureReason.NetworkError(), readerConnectionType)
    is TransactionFailureReason.ReaderDisconnected -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("ReaderDisconnected"), readerConnectionType)
    is TransactionFailureReason.AuthRequired -> CardPaymentResult.Failed(CardFailureReason.NotAuthorized(), readerConnectionType)
    is TransactionFailureReason.CantFetchDescriptors -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("CantFetchDescriptors"), readerConnectionType)
    is TransactionFailureReason.GratuityTimeout,
    is TransactionFailureReason.InstallmentsTimeout,
    is TransactionFailureReason.GratuityCanceledByReader,
    is TransactionFailureReason.PinEntranceCanceled,
    is TransactionFailureReason.CanceledByUser,
    is TransactionFailureReason.CanceledByReader,
    is TransactionFailureReason.SignatureCanceled,
    is TransactionFailureReason.SignatureTimeout -> CardPaymentResult.Canceled(readerConnectionType = readerConnectionType)

    is TransactionFailureReason.BelowMinimum -> CardPaymentResult.Failed(CardFailureReason.BelowMinimum(), readerConnectionType)
    is TransactionFailureReason.AboveMaximum -> CardPaymentResult.Failed(CardFailureReason.AboveMaximum(), readerConnectionType)
    is TransactionFailureReason.EmptyCardEvent -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("EmptyCardEvent"), readerConnectionType)
    is TransactionFailureReason.NoInitTransactionCommand -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("NoInitTransactionCommand"), readerConnectionType)
    is TransactionFailureReason.NoCaptureGratuityCommand -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("NoCaptureGratuityCommand"), readerConnectionType)
    is TransactionFailureReason.NoInitGratuityV3Command -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("NoInitGratuityV3Command"), readerConnectionType)
    is TransactionFailureReason.GratuityError -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("GratuityError"), readerConnectionType)
    is TransactionFailureReason.InitializationFailed -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("InitializationFailed"), readerConnectionType)
    is TransactionFailureReason.EmptyResponse -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("EmptyResponse"), readerConnectionType)
    is TransactionFailureReason.BackendError -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("BackendError", transactionId), readerConnectionType)
    is TransactionFailureReason.CanceledByBackend -> CardPaymentResult.Canceled(transactionId, readerConnectionType)
    is TransactionFailureReason.EmptyContext -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("EmptyContext"), readerConnectionType)
    is TransactionFailureReason.EmptyPayload -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("EmptyPayload"), readerConnectionType)
    is TransactionFailureReason.UnsupportedConversation -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("UnsupportedConversation"), readerConnectionType)
    is TransactionFailureReason.RequireBankVerification -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("RequireBankVerification"), readerConnectionType)
    is TransactionFailureReason.EmptyConfiguration -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("EmptyConfiguration"), readerConnectionType)
    is TransactionFailureReason.EmptyMinimumAmount -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("EmptyMinimumAmount"), readerConnectionType)
    is TransactionFailureReason.PaymentMethodNotSupported -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("PaymentMethodNotSupported"), readerConnectionType)
    is TransactionFailureReason.CurrencyNotSupported -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("CurrencyNotSupported"), readerConnectionType)
    is TransactionFailureReason.InvalidSwipeData -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("InvalidSwipeData"), readerConnectionType)
    is TransactionFailureReason.OutdatedSoftware -> CardPaymentResult.Failed(CardFailureReason.TechnicalError("OutdatedSoftware"), readerConnectionType)
}
