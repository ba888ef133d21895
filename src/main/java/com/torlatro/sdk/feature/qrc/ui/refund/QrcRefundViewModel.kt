/*
 * Runs a QR-code payment refund screen: the factory bundles the refund request, onStart collects
 * the refund module's flow, and each module state is mapped to a parcelable State and posted into
 * LiveData stored in the SavedStateHandle under a per-UUID key. An observer registered forever
 * compares every new State with the previous one, so analytics fire once per transition, and it
 * creates the reporter from the first payment type it sees. onConfirmClick completes the deferred
 * handed to the refund flow, and onCleared detaches the observer.
 */
package com.torlatro.sdk.feature.qrc.ui.refund

import android.app.Activity
import android.os.Parcelable
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.savedstate.SavedStateRegistryOwner
import com.torlatro.sdk.core.asMonitored
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.qrc.analytics.RefundAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.reportFailureReason
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.network.toRefundFailureReason
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import com.torlatro.sdk.feature.qrc.refund.RefundModule
import com.torlatro.sdk.feature.qrc.refund.RefundType
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.parcelize.Parcelize
import okhttp3.OkHttpClient

class QrcRefundViewModel(
    private val handle: SavedStateHandle,
    private val uuid: UUID,
    internal val request: QrcRefundRequest,
    private val okHttpClient: OkHttpClient
) : ViewModel() {

    /**
     * Stays null until a Ready or Refunding state carries a payment type, so a Failed or Invalid
     * reached before that is not reported.
     */
    private var reporter: RefundAnalyticsReporter? = null
    private val monitoredViewModelScope = viewModelScope.asMonitored

    /**
     * key and modelClass are ignored, and every create call builds a new view model from the same
     * request fields and the given handle.
     */
    class Factory(
        owner: SavedStateRegistryOwner,
        private val uuid: UUID,
        private val refundType: RefundType,
        private val paymentType: QrcPaymentType,
        private val paymentReference: String,
        private val refundReference: String,
        private val okHttpClient: OkHttpClient
    ) : AbstractSavedStateViewModelFactory(owner, null) {
        public override fun <T : ViewModel> create(
            key: String,
            modelClass: Class<T>,
            handle: SavedStateHandle
        ): T = QrcRefundViewModel(
            handle, uuid,
            QrcRefundRequest(paymentType, refundType, paymentReference, refundReference),
            okHttpClient
        ) as T
    }

    /**
     * Lazy, so the module is built on the first onStart call, using the payment type from the
     * request.
     */
    private val refundModule: RefundModule by lazy {
        RefundModule(okHttpClient, request.paymentType)
    }

    /**
     * The UUID in the key means a saved state is found again only by a view model created with the
     * same UUID.
     */
    private val tag = "QrcRefundViewModel#state#${uuid}"

    /**
     * Parcelable so that SavedStateHandle can keep the current state across process recreation.
     */
    sealed class State : Parcelable {
        @Parcelize
        object Initial : State()

        @Parcelize
        object Loading : State()

        @Parcelize
        class Ready(val payment: QrcPayment) : State()

        @Parcelize
        class Refunding(val payment: QrcPayment) : State()

        @Parcelize
        class Success(val info: QrcRefund) : State()

        @Parcelize
        class Failed(val reason: RefundFailureReason) : State()

        @Parcelize
        object Invalid : State()
    }

    fun onBackPressed() {
        state.value = State.Invalid
    }

    /**
     * Must stay declared above the init block, because property initializers run in declaration
     * order and init observes this LiveData.
     */
    val state: MutableLiveData<State> = handle.getLiveData(tag, State.Initial)

    public override fun onCleared() {
        super.onCleared()
        // observeForever has no lifecycle owner, so without this removal the LiveData would keep
        // calling into a cleared view model.
        state.removeObserver(mutationObserver)
        reporter = null
    }

    internal fun onConfirmClick(activity: Activity) {
        // Completing an already completed deferred has no effect, so repeated clicks are harmless.
        confirmationHalt.complete(Unit)
    }

    // Holds the refund back until the user confirms it.
    private val confirmationHalt = CompletableDeferred<Unit>()

    private val mutationObserver: Observer<State>

    init {
        // Remembers the last seen state so that transitions can be reported.
        var previous: State = state.value ?: State.Initial
        mutationObserver = Observer<State> {
            onMutate(previous, it)
            previous = it
        }
        state.observeForever(mutationObserver)
    }

    /**
     * For example, Loading to Ready creates the reporter from the payment type and reports the
     * view, while a repeated Ready to Ready reports nothing.
     */
    fun onMutate(old: State?, state: State?) {
        val payment = when (state) {
            is State.Ready -> state.payment
            is State.Refunding -> state.payment
            else -> null
        }
        // The reporter is made only once, so a later payment with a different type keeps the first
        // reporter.
        payment?.type?.also { type ->
            if (reporter == null) reporter = onCreateReporter(toQrcPaymentType(type))
        }
        if (old !is State.Ready && state is State.Ready) {
            reporter?.reportViewedRefund()
        }
        if (old !is State.Success && state is State.Success) {
            reporter?.reportViewedRefundInfo()
        }
        if (old !is State.Failed && state is State.Failed) {
            reporter?.reportFailureReason(state.reason)
        }
        if (old !is State.Invalid && state is State.Invalid) {
            reporter?.reportCancelledRefund()
        }
    }

    fun onStart(
        refundType: RefundType,
        paymentReference: String,
        refundReference: String
    ) {
        // Each call starts a separate collection, and the references come from the arguments
        // rather than from request.
        refundModule.refundPayment(
            confirmationHalt, paymentReference, refundReference, refundType
        ).onEach(::updateViewState).launchIn(monitoredViewModelScope)
    }

    private fun updateViewState(refundState: RefundModule.RefundState) {
        val state = when (refundState) {
            is RefundModule.RefundState.Initial -> State.Loading
            // Retrieving is compared by equality because it is a single object, not a class.
            RefundModule.RefundState.Retrieving -> State.Loading
            is RefundModule.RefundState.Retrieved -> State.Ready(refundState.payment)
            is RefundModule.RefundState.Refunding -> State.Refunding(refundState.payment)
            is RefundModule.RefundState.Success -> State.Success(
                refundState.payment.toQrcRefund(refundState.amount, refundState.refundReference)
            )
            is RefundModule.RefundState.RetrieveFailure -> State.Failed(refundState.reason.toRefundFailureReason())
            is RefundModule.RefundState.RefundFailure -> State.Failed(refundState.reason)
        }
        // postValue allows emissions from any thread, but states posted before the main thread
        // runs collapse into the last one, so the observer can skip intermediate transitions.
        this.state.postValue(state)
    }

    /**
     * The key is the reporter class plus the type name, so Venmo and PayPal resolve to separate
     * entries.
     */
    private fun onCreateReporter(type: QrcPaymentType): RefundAnalyticsReporter =
        TorlatroGlobalContext.get(
            KeyTag(
                RefundAnalyticsReporter::class.java,
                type.toString()
            )
        ) {
            listOf(uuid)
        }

    /**
     * Keeps the original payment amount alongside the refunded amount, and the transaction ID is
     * null when the payment has no details.
     */
    private fun QrcPayment.toQrcRefund(refundAmount: Long, refundReference: String): QrcRefund {
        return QrcRefund(
            this@toQrcRefund.type,
            this@toQrcRefund.amount,
            refundAmount,
            refundReference,
            this@toQrcRefund.details?.transactionId,
            this@toQrcRefund.uuid,
        )
    }

    /**
     * The match ignores case, so "venmo" gives Venmo, and every other string, including "paypal",
     * gives PayPal.
     */
    private fun toQrcPaymentType(requestPaymentType: String): QrcPaymentType {
        return if ("VENMO".equals(requestPaymentType, ignoreCase = true)) {
            QrcPaymentType.Venmo
        } else {
            QrcPaymentType.PayPal
        }
    }
}
