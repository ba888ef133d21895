package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.Result
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.android.terminal.miura.enums.TransactionResponse
import com.obdatra.sdk.android.terminal.miura.enums.TransactionType
import com.obdatra.sdk.core.internal.model.PaymentBundle

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handles the initiation of a contactless transaction at the MIURA terminal level.
 *
 * This object is responsible for the direct communication with the Miura MPI (Mobile Payment Interface)
 * to start a contactless payment transaction.
 */
internal object MiuraContactlessTransaction {
    fun tryContactlessTransaction(
        deviceInterface: InterfaceType,
        transactionType: TransactionType,
        paymentBundle: PaymentBundle,
        abortAttempted: AtomicBoolean,
        mpiClient: MpiClient
    ): ContactlessResult {
        try {
            // Null is passed where the chip path sends the offline floor limit, and no
            // offline-payment flag is given. The currency code goes through toInt, whose
            // NumberFormatException is not caught here.
            val transactionResponse = mpiClient.startContactlessTransaction(
                deviceInterface,
                transactionType,
                paymentBundle.netAmount,
                paymentBundle.tipAmount,
                paymentBundle.cashbackAmount,
                paymentBundle.currency.iso_numeric.toInt(),
                null,
                paymentBundle.hipsPaymentRequest.isTestMode
            )

            // Transaction aborted by user
            if (abortAttempted.get()) {
                // Checked after the call returns, so a user abort wins over any terminal response,
                // including success.
                throw EmvTransactionException(TransactionResponse.USER_CANCELLED)
            }

            // Transaction failed
            if (transactionResponse.isError) {
                throw EmvTransactionException(transactionResponse.asError().error)
            }

            // Clear card status
            mpiClient.cardStatus(InterfaceType.MPI, false, false, false, false, false)

            // Card status is reset only on this path; both failure branches skip it.
            return ContactlessResult.Success(transactionResponse.asSuccess())

        } catch (err: EmvTransactionException) {
            // Wrap the failure (e.g., `USER_CANCELLED` or an error from the terminal)
            // in a `ContactlessResult.Failure` to be handled by the caller.
            return ContactlessResult.Failure(Result.Error(err.response))
        }
    }
}
