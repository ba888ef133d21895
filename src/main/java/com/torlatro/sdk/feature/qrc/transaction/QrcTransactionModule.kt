/*
 * Turns a checkout into a stream of transaction states for callers. scheduleTransaction reads the
 * organization and currency from UserModule. With no organization it emits one NotAuthenticated
 * failure. Otherwise it builds a transaction through transactionFactory, registers an observer,
 * sends Start and re-emits each observed state paired with the transaction. Everything runs on
 * Dispatchers.IO.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.model.QrcCheckout

import java.util.Currency
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion

import okhttp3.OkHttpClient

class QrcTransactionModule(
        private val userModule: UserModule,
        okHttpClient: OkHttpClient,
        private val transactionFactory: (info: QrcTransactionInfoInternal) -> QrcTransactionInternal
) : Loggable {

    /**
     * Recomputed on every read, so it reflects the current user. It is null whenever
     * organizationUUID is null.
     */
    private val paymentInfo: PaymentInfo?
        get() = userModule.organizationUUID?.let {
            PaymentInfo(
                currency = Currency.getInstance(userModule.currency?.name),
                organization = it
            )
        }

    private fun performTransaction(info: PaymentInfo, transaction: QrcTransactionInternal): Flow<QrcTransactionInternal.State> = flow {
        // The observer is attached before Start is sent, so states produced while handling Start
        // reach the flow.
        val observer = TransactionObserver()
        transaction.state.apply {
            addObserver(observer)
        }

        transaction.action(QrcTransactionInternal.Action.Start)

        // onCompletion runs on normal end, error or cancellation, so the observer is always
        // detached from the transaction's state.
        emitAll(observer.events.onCompletion {
                transaction.state.removeObserver(observer)
            }
        )
    }

    fun scheduleTransaction(id: UUID, checkout: QrcCheckout, reference: String? = null): Flow<TransactionFlow> = flow {
        // Read once into a local, so the null check and the later use see the same value.
        val paymentInfo: PaymentInfo? = paymentInfo
        debug("Schedule transaction for: $paymentInfo")

        if (paymentInfo == null) {
            debug("notAuthenticatedTransaction($id)")
            emit(notAuthenticatedTransaction(id))
        } else {
            val infoInternal = QrcTransactionInfoInternalImpl(id, paymentInfo.currency, paymentInfo.organization, checkout, reference)
            val transaction = transactionFactory(infoInternal)

            emitAll(
                performTransaction(paymentInfo, transaction)
                    .map { TransactionFlow(it, transaction) }
            )
        }
    }.flowOn(Dispatchers.IO)
}

/**
 * The failure has no transaction attached, because none was created.
 */
private fun notAuthenticatedTransaction(id: UUID) = TransactionFlow(QrcTransactionInternal.State.Failed(id, QrcTransactionFailureReason.NotAuthenticated))
