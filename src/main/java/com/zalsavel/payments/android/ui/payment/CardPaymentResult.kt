/*
 * Converts a TransactionFailureReason into the UI-level CardPaymentResult. Five reasons keep a
 * dedicated FailureReason: invalid arguments, network error, above maximum, below minimum and
 * missing authorization. Nineteen become a TechnicalError whose description is the reason's own
 * case name. The remaining nine become Canceled: the backend, user and reader cancellations, plus
 * the gratuity, signature and installments timeouts. The mapping is one extension function that
 * keeps no state.
 */
package com.zalsavel.payments.android.ui.payment

import com.zalsavel.payments.android.payment.TransactionFailureReason

/**
 * The when is an expression with no else branch, so it must cover every TransactionFailureReason
 * subtype, and adding a new subtype stops compilation here until it is mapped. Only two branches
 * carry the reason's transactionId forward: BackendError into its TechnicalError, and
 * CanceledByBackend into Canceled. Every other cancellation or timeout yields Canceled with no id.
 * For example, ReaderDisconnected yields Failed(TechnicalError("ReaderDisconnected")), which
 * prints as "TechnicalError[null, description=ReaderDisconnected]". RequireBankVerification and
 * OutdatedSoftware get no dedicated type and show up only through that description.
 */
internal fun TransactionFailureReason.toPaymentResult(): CardPaymentResult = when (this) {
    is TransactionFailureReason.InvalidArguments -> CardPaymentResult.Failed(
        FailureReason.IllegalArguments()
    )
    is TransactionFailureReason.ReaderDisconnected -> CardPaymentResult.Failed(
        FailureReason.TechnicalError(
            "ReaderDisconnected"
        )
    )
    is TransactionFailureReason.CantFetchDescriptors -> CardPaymentResult.Failed(
        FailureReason.TechnicalError(
            "CantFetchDescriptors"
        )
    )
    is TransactionFailureReason.EmptyCardEvent -> CardPaymentResult.Failed(
        FailureReason.TechnicalError(
            "EmptyCardEvent"
        )
    )
    is TransactionFailureReason.NoInitTransactionCommand -> CardPaymentResult.Failed(
        FailureReason.TechnicalError("NoInitTransactionCommand")
    )
    is TransactionFailureReason.NoCaptureGratuityCommand -> CardPaymentResult.Failed(
        FailureReason.TechnicalError("NoCaptureGratuityCommand")
    )
    is TransactionFailureReason.GratuityError -> CardPaymentResult.Failed(
        FailureReason.TechnicalError("GratuityError")
    )
    is TransactionFailureReason.InitializationFailed -> CardPaymentResult.Failed(
        FailureReason.TechnicalError(
            "InitializationFailed"
        )
    )
    is TransactionFailureReason.EmptyResponse -> CardPaymentResult.Failed(
        FailureReason.TechnicalError("EmptyResponse")
    )
    is TransactionFailureReason.BackendError -> CardPaymentResult.Failed(
        FailureReason.TechnicalError(
            "BackendError",
            transactionId
        )
    )
    is TransactionFailureReason.CanceledByBackend -> CardPaymentResult.Canceled(transactionId)
    is TransactionFailureReason.EmptyContext -> CardPaymentResult.Failed(
        FailureReason.TechnicalError("EmptyContext")
    )
    is TransactionFailureReason.EmptyPayload -> CardPaymentResult.Failed(
        FailureReason.TechnicalError("EmptyPayload")
    )
    is TransactionFailureReason.UnsupportedConversation -> CardPaymentResult.Failed(
        FailureReason.TechnicalError("UnsupportedConversation")
    )
    is TransactionFailureReason.NetworkError -> CardPaymentResult.Failed(
        FailureReason.NetworkError()
    )
    is TransactionFailureReason.AboveMaximum -> CardPaymentResult.Failed(
        FailureReason.AboveMaximum()
    )
    is TransactionFailureReason.BelowMinimum -> CardPaymentResult.Failed(
        FailureReason.BelowMinimum()
    )
    is TransactionFailureReason.RequireBankVerification -> CardPaymentResult.Failed(
        FailureReason.TechnicalError(
            "RequireBankVerification"
        )
    )
    is TransactionFailureReason.EmptyConfiguration -> CardPaymentResult.Failed(
        FailureReason.TechnicalError(
            "EmptyConfiguration"
        )
    )
    is TransactionFailureReason.EmptyMinimumAmount -> CardPaymentResult.Failed(
        FailureReason.TechnicalError(
            "EmptyMinimumAmount"
        )
    )
    is TransactionFailureReason.PaymentMethodNotSupported -> CardPaymentResult.Failed(
        FailureReason.TechnicalError(
            "PaymentMethodNotSupported"
        )
    )
    is TransactionFailureReason.CurrencyNotSupported -> CardPaymentResult.Failed(
        FailureReason.TechnicalError(
            "CurrencyNotSupported"
        )
    )
    is TransactionFailureReason.InvalidSwipeData -> CardPaymentResult.Failed(
        FailureReason.TechnicalError(
            "InvalidSwipeData"
        )
    )
    is TransactionFailureReason.AuthRequired -> CardPaymentResult.Failed(
        FailureReason.NotAuthorized()
    )
    is TransactionFailureReason.OutdatedSoftware -> CardPaymentResult.Failed(
        FailureReason.TechnicalError(
            "OutdatedSoftware"
        )
    )
    is TransactionFailureReason.GratuityTimeout,
    is TransactionFailureReason.GratuityCanceledByReader,
    is TransactionFailureReason.PinEntranceCanceled,
    is TransactionFailureReason.CanceledByUser,
    is TransactionFailureReason.CanceledByReader,
    is TransactionFailureReason.SignatureTimeout,
    is TransactionFailureReason.SignatureCanceled,
    is TransactionFailureReason.InstallmentsTimeout -> CardPaymentResult.Canceled()
}
