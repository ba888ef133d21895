/*
 * Drives a QR-code payment screen by turning the transaction states emitted by the module into one
 * LiveData of view states. It also turns user actions (back, dismiss, link click, finish) into
 * state changes, transaction cancellation or analytics reports. onStart must run while the state
 * is Initial; it schedules the transaction and collects its flow in the monitored viewModelScope.
 * The flow's job is kept so onStart can cancel an earlier run and onCleared can stop collection.
 * Subclasses supply the checkout, ids, module, storage, generator and reporters.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.asMonitored
import com.torlatro.sdk.feature.qrc.analytics.PaymentInfoAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsReporter
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.storage.PaymentStorage
import com.torlatro.sdk.feature.qrc.transaction.QrcTransaction
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionModule
import com.torlatro.sdk.feature.qrc.transaction.toPublicState
import com.torlatro.sdk.feature.qrc.ui.activation.QrcInfoProvider
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType
import java.util.Observer
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal abstract class QrcPaymentViewModel : ViewModel() {

    abstract val baseLog: Log

    /**
     * The logger is lazy because baseLog is abstract, and a subclass's value is not yet set while
     * this base constructor runs. The hashCode suffix tells the logs of separate instances apart.
     */
    private val logger by lazy { baseLog.get("QrcPaymentViewModel-${hashCode()}") }

    /**
     * The state starts at Initial, the only state in which onStart schedules a transaction.
     */
    val state = MutableLiveData<QrcPaymentViewState>(QrcPaymentViewState.Initial)

    private val monitoredViewModelScope = viewModelScope.asMonitored
    /**
     * This is the collection job from onStart; it is cancelled on a new start and in onCleared.
     */
    private var transactionJob: Job? = null

    abstract val checkout: QrcCheckout
    abstract val infoProvider: QrcInfoProvider
    abstract val reference: String
    abstract val module: QrcTransactionModule
    abstract val uuid: UUID
    abstract val storage: PaymentStorage
    abstract val qrCodeGenerator: CachedQrCodeGenerator
    abstract val paymentInfoReporter: PaymentInfoAnalyticsReporter
    abstract val transactionReporter: TransactionAnalyticsReporter

    private var transactionObserver: Observer? = null

    /**
     * Maps the internal transaction state to the matching view state
     */
    private fun transformQrcTransactionState(
        internalState: QrcTransactionInternal.State,
        transaction: QrcTransaction?,
    ): QrcPaymentViewState {
        // Initial and Starting map without touching the transaction. Every other state reads
        // transaction!!.info, so a null transaction there throws.
        val publicState = internalState.toPublicState()
        return when {
            publicState == QrcTransaction.State.Initial ->
                QrcPaymentViewState.Initial
            publicState == QrcTransaction.State.Starting ->
                QrcPaymentViewState.Starting
            else -> {
                logger.d("internalState: $internalState")
                logger.d("transaction: $transaction")
                val info = transaction!!.info
                // A transaction failure maps to Failed with finish = false, so the error is shown
                // before the screen closes. Any public state not matched here becomes Invalid.
                when (publicState) {
                    is QrcTransaction.State.Completed -> QrcPaymentViewState.Completed(info, publicState.payment)
                    is QrcTransaction.State.Failed -> QrcPaymentViewState.Failed(false, info, publicState.reason)
                    QrcTransaction.State.Authorizing -> QrcPaymentViewState.Authorizing(info, transaction)
                    is QrcTransaction.State.QrCodePayload -> QrcPaymentViewState.InProgress(publicState.payload, info,
                        transaction)
                    QrcTransaction.State.Scanned -> QrcPaymentViewState.Scanned(info, transaction)
                    else -> QrcPaymentViewState.Invalid
                }
            }
        }
    }

    fun onInfoScreenOpened() {
        transactionReporter.reportInfoScreenOpen()
    }

    fun onInfoScreenClosed() {
        transactionReporter.reportInfoScreenClosed()
    }

    /**
     * The generator's result is returned unchanged; apply only reports whether a bitmap was
     * produced (non-null) or not.
     */
    fun onCreateQrCode(payload: String, size: Int): Bitmap? =
        qrCodeGenerator.create(payload, size).apply {
            if (this != null) {
                transactionReporter.reportQrCodeGenerated()
            } else {
                transactionReporter.reportQrCodeGenerationFailed()
            }
        }

    fun onBackPressed() {
        val currentState = state.value
        logger.d("### onBackPressed State: $currentState")

        // Initial or Starting goes to Invalid. InProgress or Scanned becomes a merchant
        // cancellation. Failed is re-posted with finish = true. Authorizing, Completed and the
        // rest ignore back, so back cannot cancel during authorization.
        when (currentState) {
            is QrcPaymentViewState.Initial, is QrcPaymentViewState.Starting -> {
                state.postValue(QrcPaymentViewState.Invalid)
            }
            is QrcPaymentViewState.InProgress -> {
                // postValue is delivered later on the main thread, so right after this call
                // state.value still reads InProgress.
                state.postValue(QrcPaymentViewState.Failed(false, currentState.info, QrcTransactionFailureReason.CancelledByMerchant))
                currentState.transaction.cancel()
            }
            is QrcPaymentViewState.Scanned -> {
                state.postValue(QrcPaymentViewState.Failed(false, currentState.info, QrcTransactionFailureReason.CancelledByMerchant))
                currentState.transaction.cancel()
            }
            is QrcPaymentViewState.Failed -> {
                state.postValue(QrcPaymentViewState.Failed(true, currentState.info, currentState.reason))
            }
            else -> {
                // do nothing
            }
        }
    }

    fun onLinkClick(type: QrcLinkType): Intent? {
        // A link type with no URI in infoProvider returns null and reports nothing.
        infoProvider.links[type]?.let { uri ->
            when (type) {
                QrcLinkType.PAYMENT_TERMS -> paymentInfoReporter.reportClickedPaymentsTerms()
                QrcLinkType.GENERAL_TERMS -> paymentInfoReporter.reportClickedGeneralTerms()
                QrcLinkType.PRIVACY_TERMS -> paymentInfoReporter.reportClickedPrivacyTerms()
                QrcLinkType.READ_MORE -> paymentInfoReporter.reportClickedReadMore()
            }
            return Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(uri) }
        }
        return null
    }

    fun onStart() {
        val currentState = state.value
        // The Initial guard means repeated onStart calls schedule only once. state.value is set
        // synchronously, so a second call sees Starting at once.
        if (currentState is QrcPaymentViewState.Initial) {
            state.value = QrcPaymentViewState.Starting
            transactionJob?.cancel()
            transactionJob = module
                .scheduleTransaction(uuid, checkout, reference)
                .onEach { transactionState ->
                    val (internalState, transaction) = transactionState
                    // Each (internalState, transaction) pair is posted, so emissions may arrive
                    // from any thread.
                    state.postValue(transformQrcTransactionState(internalState, transaction))
                }
                .cancellable()
                .launchIn(monitoredViewModelScope)
        }
    }

    fun onDismissButtonClicked() {
        val currentState = state.value
        logger.d("dismiss State: $currentState")
        // Dismiss only acts on Failed, re-posting the same info and reason with finish = true.
        if (currentState is QrcPaymentViewState.Failed) {
            state.postValue(QrcPaymentViewState.Failed(true, currentState.info, currentState.reason))
        }
    }

    fun onQrcPaymentFinished() {
        // The Finish state is posted only after Completed and after FINISH_DELAY (1000 ms). The
        // coroutine runs in viewModelScope, so it is dropped if the view model is cleared first.
        if (state.value is QrcPaymentViewState.Completed) {
            viewModelScope.launch {
                delay(FINISH_DELAY)
                state.postValue(QrcPaymentViewState.Finish)
            }
        }
    }

    /**
     * This is a one-shot flag: it returns true only while storage holds true, and it clears the
     * flag in that same call.
     */
    fun onShouldOpenPaymentInfo(): Boolean = with(storage) {
        shouldOpenInfoOnBoarding.also { if (it) shouldOpenInfoOnBoarding = false }
    }

    override fun onCleared() {
        super.onCleared()
        logger.d("onCleared State: ${state.value}")
        // Invalid is posted for any remaining observer; then collection stops and the generator
        // releases its cache.
        state.postValue(QrcPaymentViewState.Invalid)
        transactionJob?.cancel()
        qrCodeGenerator.release()
    }

    companion object {
        private const val FINISH_DELAY =  1000L
    }
}
