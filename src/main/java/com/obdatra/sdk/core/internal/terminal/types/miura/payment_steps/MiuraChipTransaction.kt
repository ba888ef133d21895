package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.Result
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.android.terminal.miura.enums.TransactionResponse
import com.obdatra.sdk.android.terminal.miura.enums.TransactionType
import com.obdatra.sdk.android.terminal.miura.tlv.CardData
import com.obdatra.sdk.core.internal.model.PaymentBundle

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handles the initiation of an EMV Chip transaction.
 * This involves interacting with the Miura MPI client to start the transaction process.
 */
internal object MiuraChipTransaction {
    /**
     * Presence is checked before EMV compatibility, so a missing card reports NoCardPresentError
     * whatever the compatibility flag says.
     */
    fun canProcessEmvChip(cardData: CardData): EmvCardStatus {
        val hasCard = cardData.cardStatus.isCardPresent
        val isEmvCompatible = cardData.cardStatus.isEMVCompatible
        return when {
            !hasCard -> EmvCardStatus.NoCardPresentError
            !isEmvCompatible -> EmvCardStatus.CardIncompatibleError
            else -> EmvCardStatus.CardInsertedOk
        }
    }

    /**
     * Initiates an EMV Chip transaction with the connected Miura MPI device.
     *
     * @param deviceInterface The device interface (e.g., MPI).
     * @param transactionType The type of transaction.
     * @param paymentBundle The payment bundle containing amount and currency details.
     * @param abortAttempted An atomic boolean that signals if the transaction should be aborted.
     * @param mpiClient The Miura MPI client instance.
     * @return An [EmvChipResult] which is either Success or Failure.
     */
    @Throws(InterruptedException::class)
    fun tryChipTransaction(
        deviceInterface: InterfaceType,
        transactionType: TransactionType,
        paymentBundle: PaymentBundle,
        abortAttempted: AtomicBoolean,
        mpiClient: MpiClient
    ): EmvChipResult {
        // Shown before startTransaction so the wait image stays on the terminal while the
        // transaction runs.
        mpiClient.displayImage(deviceInterface, "hips-wait.png")
        try {
            // Unlike the contactless path, this passes the offline floor limit and the
            // offline-payment flag. The ISO numeric currency code is parsed with toInt; a
            // NumberFormatException from it is not caught below.
            val transactionResponse = mpiClient.startTransaction(
                deviceInterface,
                transactionType,
                paymentBundle.netAmount,
                paymentBundle.tipAmount,
                paymentBundle.cashbackAmount,
                paymentBundle.currency.iso_numeric.toInt(),
                paymentBundle.terminalSettings.offlineFloorLimitHexString,
                paymentBundle.hipsPaymentRequest.isOfflinePayment,
                paymentBundle.hipsPaymentRequest.isTestMode
            )

            // User cancelled
            if (abortAttempted.get()) {
                // Abort is checked after the terminal responds, so a cancel overrides even a
                // successful response.
                throw EmvTransactionException(TransactionResponse.USER_CANCELLED)
            }

            // Card removed etc.
            if (transactionResponse.isError) {
                // Throwing here skips the card status reset, so it is cleared only on success.
                throw EmvTransactionException(transactionResponse.asError().error)
            }

            // Clear card status
            mpiClient.cardStatus(InterfaceType.MPI, false, false, false, false, false)

            transactionResponse.let {
                return EmvChipResult.Success(it.asSuccess())
            }
        } catch (err: EmvTransactionException) {
            // Only EmvTransactionException becomes a Failure; InterruptedException and any other
            // exception propagate to the caller.
            return EmvChipResult.Failure(Result.Error(err.response))
        }
    }
}
