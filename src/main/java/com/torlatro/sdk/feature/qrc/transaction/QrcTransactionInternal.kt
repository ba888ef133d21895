/*
 * Builds QrcTransactionInternal instances and defines the states and actions of a transaction
 * state machine. The OkHttp-based factory derives the HTTP client, creates the QrcService and a
 * socket-creating lambda, and hands them to QrcTransactionInternalImpl. The second factory takes
 * an existing service, one socket and a state factory instead. Callers drive a transaction by
 * passing Action values to action() and observe the resulting State values through state. The
 * extension functions map socket errors and validator results onto QrcTransactionFailureReason.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State as StateContainer
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.payment.PaymentTypeValidator
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsAdapter
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.network.QrcCreateInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.QrcGetInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.QrcService
import com.torlatro.sdk.feature.qrc.network.QrcSocket
import com.torlatro.sdk.feature.qrc.network.ReferenceInterceptor
import com.torlatro.sdk.feature.qrc.network.create

import java.util.UUID

import okhttp3.OkHttpClient

internal fun QrcTransactionInternal.Companion.create(
    qrcPaymentType: QrcPaymentType,
    info: QrcTransactionInfoInternal,
    validator: PaymentTypeValidator,
    okHttpClient: OkHttpClient,
    locationInfo: LocationInfo,
    reporterAdapter: TransactionAnalyticsAdapter,
    eventsLoop: EventsLoop,
    log: Log,
): QrcTransactionInternal {
    // With no reference the given client is used unchanged. Otherwise a derived client with
    // ReferenceInterceptor added is built, and both the service and every socket use that same
    // client.
    val client = info.reference?.let { okHttpClient.newBuilder().addInterceptor(ReferenceInterceptor(it)).build() } ?: okHttpClient
    val service = QrcService.create(qrcPaymentType, info.id, client, log)
    // The socket is not opened here: QrcSocket.create runs each time the impl invokes this lambda,
    // so the impl decides when a socket is made.
    val createSocket: () -> QrcSocket = { QrcSocket.create(info.id, client, eventsLoop, log) }

    return QrcTransactionInternalImpl(
        info = info,
        validator = validator,
        service = service,
        createSocket = createSocket,
        locationInfo = locationInfo,
        analytics = reporterAdapter,
        log = log,
        eventsLoop = eventsLoop,
    )
}

/**
 * Only Timeout and Cancelled keep a distinct reason (Timeout and CancelledByBuyer). Every other
 * socket error becomes TechnicalError. The when has no else branch, so it fails to compile until a
 * new ErrorType subtype is mapped here.
 */
internal fun QrcSocket.ErrorType.toFailureReason(): QrcTransactionFailureReason =
    when (this) {
        is QrcSocket.ErrorType.Unknown -> QrcTransactionFailureReason.TechnicalError
        is QrcSocket.ErrorType.CaptureIssue -> QrcTransactionFailureReason.TechnicalError
        is QrcSocket.ErrorType.IllegalState -> QrcTransactionFailureReason.TechnicalError
        is QrcSocket.ErrorType.FailedToHandle -> QrcTransactionFailureReason.TechnicalError
        is QrcSocket.ErrorType.Timeout -> QrcTransactionFailureReason.Timeout
        is QrcSocket.ErrorType.Cancelled -> QrcTransactionFailureReason.CancelledByBuyer
        is QrcSocket.ErrorType.Failed -> QrcTransactionFailureReason.TechnicalError
    }

/**
 * This variant builds nothing itself. createSocket always returns the same given socket.
 * stateFactory is passed as stateSubscribe: it receives a callback taking two states and returns
 * the MutableState the impl will use.
 */
internal fun QrcTransactionInternal.Companion.create(
    info: QrcTransactionInfoInternal,
    validator: PaymentTypeValidator,
    service: QrcService,
    socket: QrcSocket,
    stateFactory: ((QrcTransactionInternal.State, QrcTransactionInternal.State) -> Unit) -> MutableState<QrcTransactionInternal.State>,
    locationInfo: LocationInfo,
    eventsLoop: EventsLoop,
    log: Log,
    analytics: TransactionAnalyticsAdapter,
): QrcTransactionInternal = QrcTransactionInternalImpl(
    info = info,
    validator = validator,
    service = service,
    // Reuse a single QrcSocket for a single transaction
    createSocket = { socket },
    locationInfo = locationInfo,
    eventsLoop = eventsLoop,
    log = log,
    analytics = analytics,
    stateSubscribe = stateFactory,
)

/**
 * A transaction as a state machine: actions go in, states come out through [state].
 */
interface QrcTransactionInternal : QrcTransaction {

    // Narrows the public info to the internal type that carries id, reference and checkout data
    // for the factories.
    override val info: QrcTransactionInfoInternal

    // Read-only container; QrcTransactionModule adds and removes observers on it to turn state
    // changes into a Flow.
    val state: StateContainer<State>

    fun action(action: Action)

    // name exists only for toString, so logs print short labels. For example, Failed prints
    // "Failed(" followed by its reason's string form.
    sealed class State(private val name: String) {
        object Initial : State("Initial")
        object FetchingUrl : State("FetchingUrl")

        /**
         * The states in which a socket to the session is open.
         */
        sealed class HasSocket(val session: QrcSession, val socket: QrcSocket, name: String) : State(name) {
            /**
             * Each of these carries the session and socket fields inherited from HasSocket, so a
             * change between them can pass both along.
             */
            class Connecting(session: QrcSession, socket: QrcSocket) : HasSocket(session, socket, "Connecting")
            class Subscribing(session: QrcSession, socket: QrcSocket) : HasSocket(session, socket, "Subscribing")
            class Subscribed(session: QrcSession, socket: QrcSocket) : HasSocket(session, socket, "Subscribed")
            class Scanned(session: QrcSession, socket: QrcSocket) : HasSocket(session, socket, "Scanned")
            class Processed(session: QrcSession, socket: QrcSocket) : HasSocket(session, socket, "Processed")
        }

        // Holds an ack string and the session but no socket.
        class FetchingResult(val ack: String, val session: QrcSession) : State("FetchingResult")
        // Completed and Failed both carry the transaction UUID, so a consumer can match an outcome
        // to its transaction.
        class Completed(val id: UUID, val payment: QrcPayment) : State("Completed")
        class Failed(val id: UUID, val reason: QrcTransactionFailureReason) : State("Failed($reason)")

        override fun toString(): String = name
    }

    // As with State, name is used only by toString. Event embeds the socket event's own string
    // form.
    sealed class Action(private val name: String) {
        object Start : Action("Start")
        object Cancel : Action("Cancel")
        object NotAuthenticated : Action("NotAuthenticated")

        /**
         * Wraps socket callbacks as actions, so socket readiness, incoming events and closure all
         * enter the machine through action().
         */
        sealed class SocketStateChanged(name: String) : Action(name) {
            object Ready : SocketStateChanged("SocketReady")
            class Event(val event: QrcSocket.EventIn) : SocketStateChanged("SocketEvent($event)")
            object Closed : SocketStateChanged("SocketClosed")
        }

        sealed class CreateSessionRequest(name: String) : Action(name) {
            internal class Result(val result: QrcCreateInStoreSessionResult) : CreateSessionRequest("CreateSessionResult")
            object Error : CreateSessionRequest("CreateSessionError")
            /**
             * A failure to fetch the location is grouped with session creation.
             */
            object LocationFetchFail : CreateSessionRequest("LocationFetchFail")
        }

        sealed class GetInStoreSessionResultRequest(name: String) : Action(name) {
            internal class Result(val result: QrcGetInStoreSessionResult) : GetInStoreSessionResultRequest("GetInStoreSessionResult")
            object Error : GetInStoreSessionResultRequest("GetInStoreSessionError")
        }

        override fun toString(): String = name
    }

    // Empty companion whose only role is to give the create extension functions a receiver:
    // QrcTransactionInternal.create(...).
    companion object
}

/**
 * A payment the validator refuses never reaches the backend.
 */
internal fun PaymentTypeValidator.Result.toQrcTransactionFailureReason(): QrcTransactionFailureReason =
    when (this) {
        is PaymentTypeValidator.Result.BelowMinimum -> QrcTransactionFailureReason.BelowMinimum(minimum)
        is PaymentTypeValidator.Result.AboveMaximum -> QrcTransactionFailureReason.AboveMaximum(maximum)
        else -> QrcTransactionFailureReason.TechnicalError
    }
