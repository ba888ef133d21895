/*
 * Runs one in-store QR payment as a state machine: every input, whether a Start or Cancel, a
 * service callback or a socket state, becomes an Action posted to the events loop, where reduce
 * computes the next State inside state.update. Side effects live in onMutate, which compares the
 * old and new State and acts only on entry into or exit from a state or state family: it creates
 * the session, starts and observes the socket, subscribes, fetches the result and cancels the
 * server session on failure. The usual path is Initial, FetchingUrl, Connecting, Subscribing, then
 * Subscribed, Scanned or Processed as socket events arrive, then FetchingResult and Completed.
 * Failed and Completed return themselves for every later action.
 */
package com.torlatro.sdk.feature.qrc.transaction

import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.payment.PaymentTypeValidator
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsAdapter
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import com.torlatro.sdk.feature.qrc.network.QrcCreateInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.QrcGetInStoreSessionResult
import com.torlatro.sdk.feature.qrc.network.QrcService
import com.torlatro.sdk.feature.qrc.network.QrcSocket
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason.ActivationNotCompleted
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason.BackendError
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason.CancelledByMerchant
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason.FeatureNotEnabled
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason.LocationFetchFailed
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason.NetworkError
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason.NotAuthenticated
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason.ProductWithoutDescription
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason.SellerDataError
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason.TechnicalError

/**
 * createSocket is a factory called once per SessionCreated result, so each session gets its own
 * socket. stateSubscribe builds the state holder from a transition callback; by default it starts
 * at State.Initial.
 */
internal class QrcTransactionInternalImpl(
    override val info: QrcTransactionInfoInternal,
    private val validator: PaymentTypeValidator,
    private val service: QrcService,
    private val createSocket: () -> QrcSocket,
    private val locationInfo: LocationInfo,
    private val analytics: TransactionAnalyticsAdapter,
    private val eventsLoop: EventsLoop,
    log: Log,
    stateSubscribe: ((transition: (input: QrcTransactionInternal.State, output: QrcTransactionInternal.State) -> Unit) -> MutableState<QrcTransactionInternal.State>) =
        { MutableState.create(QrcTransactionInternal.State.Initial, it) }
) : QrcTransactionInternal {

    // Child loggers keyed by tag and transaction id, so every line logged here can be tied to this
    // transaction.
    private val logger = log["QrcTransaction"][info.id.toString()]
    // onMutate is handed over as the transition callback, so network calls and socket commands are
    // driven by state changes rather than issued directly from the reducers.
    override val state = stateSubscribe(::onMutate)

    // One shared observer instance, so the removeObserver call in onMutate detaches exactly the
    // object that was added. It turns Ready, Event and Closed socket states into actions; any
    // other socket state is ignored.
    private val socketObserver = object : StateObserver<QrcSocket.State> {
        override fun onNext(state: QrcSocket.State) {
            when (state) {
                is QrcSocket.State.Ready -> action(QrcTransactionInternal.Action.SocketStateChanged.Ready)
                is QrcSocket.State.Event -> action(
                    QrcTransactionInternal.Action.SocketStateChanged.Event(
                        state.event
                    )
                )
                is QrcSocket.State.Closed -> action(QrcTransactionInternal.Action.SocketStateChanged.Closed)
                else -> Unit
            }
        }
    }

    // Single entry point for all inputs: cancel, service callbacks and the socket observer all
    // come through here. The reducer and the analytics call run inside the block posted to
    // eventsLoop rather than on the caller's thread.
    override fun action(action: QrcTransactionInternal.Action) {
        eventsLoop.post {
            state.update {
                val new = reduce(it, action)
                logger.d("State: $it -> $new Action: $action")
                // Reducers return the same instance for actions they ignore, so the reference
                // check keeps ignored actions out of analytics; a state-to-itself case never
                // reports.
                if (it !== new) analytics.map(old = it, new = new, action = action)
                new
            }
        }
    }

    // Cancel is only a request: Processed and FetchingResult ignore it, and Completed and Failed
    // ignore every action.
    override fun cancel() {
        action(QrcTransactionInternal.Action.Cancel)
    }

    // Fire-and-forget, because the transaction is already Failed when this runs. The outcome is
    // only logged and never becomes an action.
    private fun onCancelSession(id: String) {
        service.cancelInStoreSession(id) { result ->
            if (result is Success) logger.d("Session cancellation with result ${result.value}")
            if (result is Failure) logger.e("Session cancellation failed", result.error)
        }
    }

    // When lastKnown is null, or either coordinate is null, the let block yields null through
    // return@let, no request is sent and the elvis posts LocationFetchFail. FetchingUrl turns that
    // into Failed with LocationFetchFailed.
    private fun onCreateSession() {
        locationInfo.lastKnown?.let {
            service.createInStoreSession(
                checkout = info.checkout,
                coordinates = QrcCoordinates(
                    latitude = it.latitude ?: return@let null,
                    longitude = it.longitude ?: return@let null
                ),
                currency = info.currency
            ) { result ->
                if (result is Success) {
                    // The callback does not touch state directly; it posts an action so the result
                    // is reduced on the events loop like every other input.
                    action(QrcTransactionInternal.Action.CreateSessionRequest.Result(result.value))
                }
                // Any transport-level failure maps to CreateSessionRequest.Error, which
                // FetchingUrl reduces to NetworkError. Backend refusals arrive instead as Success
                // values that carry a result variant.
                if (result is Failure) {
                    logger.e("Session creation failed", result.error)
                    action(QrcTransactionInternal.Action.CreateSessionRequest.Error)
                }
            }
        } ?: action(QrcTransactionInternal.Action.CreateSessionRequest.LocationFetchFail)
    }

    // Both outcomes are turned back into actions for FetchingResult to reduce. The argument is the
    // ack carried by the Completed socket event, not the session id.
    private fun onGetInStoreSessionResult(id: String) {
        service.getInStoreSessionResult(id) { result ->
            when (result) {
                is Success -> action(
                    QrcTransactionInternal.Action.GetInStoreSessionResultRequest.Result(
                        result.value
                    )
                )
                is Failure -> {
                    // The error is logged here because the action carries no details, and
                    // FetchingResult maps it to NetworkError.
                    logger.e("Session get session result failed", result.error)
                    action(QrcTransactionInternal.Action.GetInStoreSessionResultRequest.Error)
                }
            }
        }
    }

    // Each block tests "input is not X and output is X" or the reverse, so it fires once per entry
    // or exit and not on moves within a family. For example, Connecting to Subscribing keeps the
    // same socket running and only sends Subscribe.
    private fun onMutate(
        input: QrcTransactionInternal.State,
        output: QrcTransactionInternal.State
    ) {
        // Create session on waiting for url
        if (input !is QrcTransactionInternal.State.FetchingUrl &&
            output is QrcTransactionInternal.State.FetchingUrl
        ) {
            // Entered only from Initial after the amount passes validation, so one session request
            // is made per transaction.
            onCreateSession()
        }
        // Start and observe the socket when entering a socket state
        if (input !is QrcTransactionInternal.State.HasSocket &&
            output is QrcTransactionInternal.State.HasSocket
        ) {
            // The socket is started before observing it, and only when entering the HasSocket
            // family from outside, which in the reducers means FetchingUrl to Connecting.
            output.socket.action(QrcSocket.Action.Start(output.session.wssUrl))
            // The observer feeds socket states back through action, which closes the loop from
            // socket to reducer.
            output.socket.state.addObserver(socketObserver)
        }
        // Stop the socket when leaving the socket states
        if (input is QrcTransactionInternal.State.HasSocket &&
            output !is QrcTransactionInternal.State.HasSocket
        ) {
            // The observer is detached before Stop so this transaction stops receiving socket
            // states before the socket is told to stop. This runs both on failure and on the move
            // to FetchingResult, which carries no socket.
            input.socket.state.removeObserver(socketObserver)
            // A move such as Processed to FetchingResult triggers both this block and the fetch
            // block below: the socket is stopped and the result is requested in the same
            // transition.
            input.socket.action(QrcSocket.Action.Stop)
        }
        // Subscribe to socket once connected
        if (input !is QrcTransactionInternal.State.HasSocket.Subscribing &&
            output is QrcTransactionInternal.State.HasSocket.Subscribing
        ) {
            // Subscribing is reached only from Connecting on Ready, so the Subscribe message goes
            // out once the socket reports it is ready, carrying the session id.
            output.socket.action(QrcSocket.Action.Send(QrcSocket.EventOut.Subscribe((output.session.id))))
        }
        // Fetch result once the session is completed
        if (input !is QrcTransactionInternal.State.FetchingResult &&
            output is QrcTransactionInternal.State.FetchingResult
        ) {
            // FetchingResult is entered from any socket state on a Completed event, so the result
            // fetch runs once per completion.
            onGetInStoreSessionResult(output.ack)
        }
        // Cancel session if failed
        if (input is QrcTransactionInternal.State.HasSocket &&
            output is QrcTransactionInternal.State.Failed
        ) {
            // Leaving a socket state for Failed means a server session exists, so it is cancelled
            // by id. Failures from Initial or FetchingUrl have no session and skip this.
            onCancelSession(input.session.id)
        }
        // Cancel session if failed
        if (input is QrcTransactionInternal.State.FetchingResult &&
            output is QrcTransactionInternal.State.Failed
        ) {
            // FetchingResult holds the session without a socket, so it needs its own check. For
            // example, a failed result fetch ends in Failed(NetworkError) and then cancels
            // input.session.id.
            onCancelSession(input.session.id)
        }
    }

    // The exhaustive when dispatches to per-state extension reducers. Because they are members,
    // they can read info, validator and createSocket. Initial handles Start by validating
    // info.checkout.amount: Ok leads to FetchingUrl, any other result to Failed with the mapped
    // reason, and Cancel to Failed(CancelledByMerchant).
    private fun reduce(
        state: QrcTransactionInternal.State,
        action: QrcTransactionInternal.Action
    ): QrcTransactionInternal.State =
        when (state) {
            is QrcTransactionInternal.State.Initial -> state.reduce(action)
            is QrcTransactionInternal.State.FetchingUrl -> state.reduce(action)
            is QrcTransactionInternal.State.HasSocket.Connecting -> state.reduce(action)
            is QrcTransactionInternal.State.HasSocket.Subscribed -> state.reduce(action)
            is QrcTransactionInternal.State.HasSocket.Subscribing -> state.reduce(action)
            is QrcTransactionInternal.State.HasSocket.Scanned -> state.reduce(action)
            is QrcTransactionInternal.State.HasSocket.Processed -> state.reduce(action)
            is QrcTransactionInternal.State.FetchingResult -> state.reduce(action)
            is QrcTransactionInternal.State.Completed -> state.reduce(action)
            is QrcTransactionInternal.State.Failed -> state.reduce(action)
        }

    /***********************************************************************************************
     * Reducers
     **********************************************************************************************/

    private fun QrcTransactionInternal.State.Initial.reduce(
        action: QrcTransactionInternal.Action
    ): QrcTransactionInternal.State =
        when (action) {
            is QrcTransactionInternal.Action.Start -> when (val result =
                validator.validate(info.checkout.amount)
            ) {
                is PaymentTypeValidator.Result.Ok -> QrcTransactionInternal.State.FetchingUrl
                else -> QrcTransactionInternal.State.Failed(info.id, result.toQrcTransactionFailureReason())
            }
            is QrcTransactionInternal.Action.Cancel -> QrcTransactionInternal.State.Failed(info.id, CancelledByMerchant)
            else -> this
        }

    // Waits for the create-session outcome. Actions that belong to other states, such as socket
    // events, fall into else and leave the state unchanged.
    private fun QrcTransactionInternal.State.FetchingUrl.reduce(
        action: QrcTransactionInternal.Action
    ): QrcTransactionInternal.State =
        when (action) {
            is QrcTransactionInternal.Action.Cancel -> QrcTransactionInternal.State.Failed(info.id, CancelledByMerchant)
            is QrcTransactionInternal.Action.NotAuthenticated -> QrcTransactionInternal.State.Failed(info.id, NotAuthenticated)
            is QrcTransactionInternal.Action.CreateSessionRequest.Error -> QrcTransactionInternal.State.Failed(
                info.id, NetworkError)
            is QrcTransactionInternal.Action.CreateSessionRequest.LocationFetchFail -> QrcTransactionInternal.State.Failed(
                info.id, LocationFetchFailed)
            is QrcTransactionInternal.Action.CreateSessionRequest.Result -> {
                // Only SessionCreated moves forward, building Connecting with the new session and
                // a fresh socket from createSocket. InvalidInputFormat and MerchantNotFound both
                // collapse into TechnicalError.
                when (action.result) {
                    is QrcCreateInStoreSessionResult.SessionCreated -> QrcTransactionInternal.State.HasSocket.Connecting(
                        session = action.result.session,
                        socket = createSocket()
                    )
                    is QrcCreateInStoreSessionResult.InvalidInputFormat -> QrcTransactionInternal.State.Failed(
                        info.id, TechnicalError)
                    is QrcCreateInStoreSessionResult.ActivationNotCompleted -> QrcTransactionInternal.State.Failed(
                        info.id, ActivationNotCompleted
                    )
                    is QrcCreateInStoreSessionResult.MerchantNotFound -> QrcTransactionInternal.State.Failed(
                        info.id, TechnicalError)
                    is QrcCreateInStoreSessionResult.FeatureNotEnabledOrMissingPermission ->
                        QrcTransactionInternal.State.Failed(
                            info.id, FeatureNotEnabled)
                    // Matched by equality rather than by is, so this result variant is a single
                    // instance.
                    QrcCreateInStoreSessionResult.NoProductName -> QrcTransactionInternal.State.Failed(
                        info.id, ProductWithoutDescription
                    )
                    is QrcCreateInStoreSessionResult.SellerDataError ->
                        QrcTransactionInternal.State.Failed(
                            info.id, SellerDataError)
                    is QrcCreateInStoreSessionResult.BackendError ->
                        QrcTransactionInternal.State.Failed(
                            info.id, BackendError)
                }
            }
            else -> this
        }

    // Before Ready, the socket must not close or deliver events: Closed and any Event both fail
    // with TechnicalError. Ready keeps the same session and socket, so onMutate only sends
    // Subscribe.
    private fun QrcTransactionInternal.State.HasSocket.Connecting.reduce(
        action: QrcTransactionInternal.Action
    ): QrcTransactionInternal.State =
        when (action) {
            is QrcTransactionInternal.Action.Cancel -> QrcTransactionInternal.State.Failed(info.id, CancelledByMerchant)
            is QrcTransactionInternal.Action.NotAuthenticated -> QrcTransactionInternal.State.Failed(info.id, NotAuthenticated)
            is QrcTransactionInternal.Action.SocketStateChanged.Ready -> QrcTransactionInternal.State.HasSocket.Subscribing(
                session = session,
                socket = socket
            )
            is QrcTransactionInternal.Action.SocketStateChanged.Closed -> QrcTransactionInternal.State.Failed(info.id, TechnicalError)
            is QrcTransactionInternal.Action.SocketStateChanged.Event -> QrcTransactionInternal.State.Failed(info.id, TechnicalError)
            else -> this
        }

    // Incoming events may skip steps. For example, Completed straight after subscribing goes to
    // FetchingResult with event.ack. A socket error type is mapped through toFailureReason. Closed
    // here, and in the later socket states, fails with NetworkError rather than TechnicalError.
    private fun QrcTransactionInternal.State.HasSocket.Subscribing.reduce(
        action: QrcTransactionInternal.Action
    ): QrcTransactionInternal.State =
        when (action) {
            is QrcTransactionInternal.Action.Cancel -> QrcTransactionInternal.State.Failed(info.id, CancelledByMerchant)
            is QrcTransactionInternal.Action.NotAuthenticated -> QrcTransactionInternal.State.Failed(info.id, NotAuthenticated)
            is QrcTransactionInternal.Action.SocketStateChanged.Closed -> QrcTransactionInternal.State.Failed(info.id, NetworkError)
            is QrcTransactionInternal.Action.SocketStateChanged.Event -> when (val event = action.event) {
                is QrcSocket.EventIn.Subscribed -> QrcTransactionInternal.State.HasSocket.Subscribed(
                    session = session,
                    socket = socket
                )
                is QrcSocket.EventIn.Scanned -> QrcTransactionInternal.State.HasSocket.Scanned(
                    session = session,
                    socket = socket
                )
                is QrcSocket.EventIn.Processed -> QrcTransactionInternal.State.HasSocket.Processed(
                    session = session,
                    socket = socket
                )
                is QrcSocket.EventIn.Completed -> QrcTransactionInternal.State.FetchingResult(
                    ack = event.ack,
                    session = session
                )
                is QrcSocket.EventIn.Error -> QrcTransactionInternal.State.Failed(info.id, event.type.toFailureReason())
            }
            else -> this
        }

    // A repeated Subscribed event returns this, so it produces no transition or analytics.
    private fun QrcTransactionInternal.State.HasSocket.Subscribed.reduce(
        action: QrcTransactionInternal.Action
    ): QrcTransactionInternal.State =
        when (action) {
            is QrcTransactionInternal.Action.Cancel -> QrcTransactionInternal.State.Failed(info.id, CancelledByMerchant)
            is QrcTransactionInternal.Action.NotAuthenticated -> QrcTransactionInternal.State.Failed(info.id, NotAuthenticated)
            is QrcTransactionInternal.Action.SocketStateChanged.Closed -> QrcTransactionInternal.State.Failed(info.id, NetworkError)
            is QrcTransactionInternal.Action.SocketStateChanged.Event -> when (val event = action.event) {
                is QrcSocket.EventIn.Subscribed -> this
                is QrcSocket.EventIn.Scanned -> QrcTransactionInternal.State.HasSocket.Scanned(
                    session = session,
                    socket = socket
                )
                is QrcSocket.EventIn.Processed -> QrcTransactionInternal.State.HasSocket.Processed(
                    session = session,
                    socket = socket
                )
                is QrcSocket.EventIn.Completed -> QrcTransactionInternal.State.FetchingResult(
                    ack = event.ack,
                    session = session
                )
                is QrcSocket.EventIn.Error -> QrcTransactionInternal.State.Failed(info.id, event.type.toFailureReason())
            }
            else -> this
        }

    // Subscribed and Scanned events are ignored here, so the state never moves back from Scanned.
    private fun QrcTransactionInternal.State.HasSocket.Scanned.reduce(
        action: QrcTransactionInternal.Action
    ): QrcTransactionInternal.State =
        when (action) {
            is QrcTransactionInternal.Action.Cancel -> QrcTransactionInternal.State.Failed(info.id, CancelledByMerchant)
            is QrcTransactionInternal.Action.NotAuthenticated -> QrcTransactionInternal.State.Failed(info.id, NotAuthenticated)
            is QrcTransactionInternal.Action.SocketStateChanged.Closed -> QrcTransactionInternal.State.Failed(info.id, NetworkError)
            is QrcTransactionInternal.Action.SocketStateChanged.Event -> when (val event = action.event) {
                is QrcSocket.EventIn.Subscribed,
                is QrcSocket.EventIn.Scanned -> this
                is QrcSocket.EventIn.Processed -> QrcTransactionInternal.State.HasSocket.Processed(
                    session = session,
                    socket = socket
                )
                is QrcSocket.EventIn.Completed -> QrcTransactionInternal.State.FetchingResult(
                    ack = event.ack,
                    session = session
                )
                is QrcSocket.EventIn.Error -> QrcTransactionInternal.State.Failed(info.id, event.type.toFailureReason())
            }
            else -> this
        }

    // Cancel returns this once the payment is Processed, so the merchant can no longer abort. Only
    // Completed, Error, Closed or NotAuthenticated move it on.
    private fun QrcTransactionInternal.State.HasSocket.Processed.reduce(
        action: QrcTransactionInternal.Action
    ): QrcTransactionInternal.State =
        when (action) {
            is QrcTransactionInternal.Action.Cancel -> this
            is QrcTransactionInternal.Action.NotAuthenticated -> QrcTransactionInternal.State.Failed(info.id, NotAuthenticated)
            is QrcTransactionInternal.Action.SocketStateChanged.Closed -> QrcTransactionInternal.State.Failed(info.id, NetworkError)
            is QrcTransactionInternal.Action.SocketStateChanged.Event -> when (val event = action.event) {
                is QrcSocket.EventIn.Subscribed,
                is QrcSocket.EventIn.Scanned,
                is QrcSocket.EventIn.Processed -> this
                is QrcSocket.EventIn.Completed -> QrcTransactionInternal.State.FetchingResult(
                    ack = event.ack,
                    session = session
                )
                is QrcSocket.EventIn.Error -> QrcTransactionInternal.State.Failed(info.id, event.type.toFailureReason())
            }
            else -> this
        }

    // Cancel is also ignored while the result is fetched. Completed carries the payment into
    // Completed; each other result variant maps to its own failure reason, with NotFound mapping
    // to TechnicalError.
    private fun QrcTransactionInternal.State.FetchingResult.reduce(
        action: QrcTransactionInternal.Action
    ): QrcTransactionInternal.State =
        when (action) {
            is QrcTransactionInternal.Action.Cancel -> this
            is QrcTransactionInternal.Action.NotAuthenticated -> QrcTransactionInternal.State.Failed(info.id, NotAuthenticated)
            is QrcTransactionInternal.Action.GetInStoreSessionResultRequest.Error -> QrcTransactionInternal.State.Failed(
                info.id, NetworkError
            )
            is QrcTransactionInternal.Action.GetInStoreSessionResultRequest.Result -> when (action.result) {
                is QrcGetInStoreSessionResult.Completed -> QrcTransactionInternal.State.Completed(
                    info.id, action.result.payment
                )
                is QrcGetInStoreSessionResult.NotFound -> QrcTransactionInternal.State.Failed(info.id, TechnicalError)
                is QrcGetInStoreSessionResult.FeatureNotEnabledOrMissingPermission -> QrcTransactionInternal.State.Failed(
                    info.id,
                    FeatureNotEnabled
                )
                is QrcGetInStoreSessionResult.SellerDataError -> QrcTransactionInternal.State.Failed(info.id, SellerDataError)
                is QrcGetInStoreSessionResult.BackendError -> QrcTransactionInternal.State.Failed(info.id, BackendError)
            }
            else -> this
        }

    // Terminal: every action returns the same instance, so the reference check in action skips
    // analytics and no further side effects occur.
    private fun QrcTransactionInternal.State.Completed.reduce(
        action: QrcTransactionInternal.Action
    ): QrcTransactionInternal.State = this

    // Terminal like Completed. The session cancellation and socket stop were already triggered by
    // onMutate on entry.
    private fun QrcTransactionInternal.State.Failed.reduce(
        action: QrcTransactionInternal.Action
    ): QrcTransactionInternal.State = this
}
