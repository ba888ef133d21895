/*
 * Runs the key-injection dialog as a loop of requests and state. The reducer folds each published
 * request into one immutable State. allSideEffects turns some requests into new requests. A Setup
 * request fetches the default device from hipsCore and becomes DeviceFound or DeviceNotFound.
 * DeviceFound reads the state once and, after a 500 ms delay, starts the terminal's inject-key
 * flow, wrapping every result it emits as OnInjectionResult. A success result is then mapped to
 * FinalizeInjection, which marks the flow complete.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.inject_keys

import com.obdatra.sdk.core.HipsCore
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.result.DeviceStoreResult
import com.obdatra.sdk.core.internal.result.InjectKeyResult
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.ui.internal.base.BaseInteractor

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

import java.util.concurrent.TimeUnit

/**
 * The reducer only copies state. For the four known InjectKeyResult kinds it sets exactly one of
 * the loading, in-progress, success and error flags. Any other kind only replaces injectKeyResult.
 * Error is set by a result Failure or a Request.Failure, and no branch clears it. Request.Failure
 * also leaves the four flags as they were.
 */
internal class HipsUiInjectKeysInteractor(
    private val hipsCore: HipsCore,
    logger: Logger,
) : BaseInteractor<HipsUiInjectKeysInteractor.State, HipsUiInjectKeysInteractor.Request, HipsUiInjectKeysInteractor.Event>(
    initialState = State(
        injectKeyResult = null,
        connectionResult = ConnectionResult.Idle,
        currentTerminalDevice = null,
        isFlowComplete = false,
        isKeyInjectLoading = false,
        isKeyInjectInProgress = false,
        isKeyInjectSuccessful = false,
        isKeyInjectError = false,
        error = null,
    ),
    stateReducer = { state, request ->
        if (request !is Request.Ignored) {
            // Every request except Ignored is logged, so no-op mappings from the side effects stay
            // out of the log.
            logger.log(
                TAG,
                "New request: $request",
            )
        }

        when (request) {
            is Request.Ignored -> state

            is Request.Setup -> state

            is Request.DeviceFound -> state.copy(
                currentTerminalDevice = request.currenTerminalDevice,
            )

            is Request.DeviceNotFound -> state

            is Request.OnInjectionResult -> when (request.injectKeyResult) {
                is InjectKeyResult.Initializing -> state.copy(
                    injectKeyResult = request.injectKeyResult,
                    isKeyInjectLoading = true,
                    isKeyInjectInProgress = false,
                    isKeyInjectSuccessful = false,
                    isKeyInjectError = false,
                )

                is InjectKeyResult.InProgress -> state.copy(
                    injectKeyResult = request.injectKeyResult,
                    isKeyInjectLoading = false,
                    isKeyInjectInProgress = true,
                    isKeyInjectSuccessful = false,
                    isKeyInjectError = false,
                )

                is InjectKeyResult.InjectionSuccess -> state.copy(
                    injectKeyResult = request.injectKeyResult,
                    isKeyInjectLoading = false,
                    isKeyInjectInProgress = false,
                    isKeyInjectSuccessful = true,
                    isKeyInjectError = false,
                )

                is InjectKeyResult.Failure -> state.copy(
                    injectKeyResult = request.injectKeyResult,
                    isKeyInjectLoading = false,
                    isKeyInjectInProgress = false,
                    isKeyInjectSuccessful = false,
                    isKeyInjectError = true,
                    error = request.injectKeyResult.error,
                )

                else -> state.copy(
                    injectKeyResult = request.injectKeyResult,
                )
            }

            is Request.FinalizeInjection -> state.copy(
                isFlowComplete = true,
            )

            is Request.Failure -> state.copy(
                isFlowComplete = false,
                error = request.error,
            )
        }
    },
) {

    // The helpers are static and receive the interactor explicitly when they need its core or
    // state.
    companion object {
        private const val TAG = "HipsUiInjectKeysInteractor"

        /**
         * An unrecognised DeviceStoreResult becomes Ignored rather than an error. DeviceNotFound
         * also leaves the state unchanged.
         */
        private fun mapDeviceStoreResult(deviceStoreResult: DeviceStoreResult): Request =
            when (deviceStoreResult) {
                is DeviceStoreResult.DefaultDevice -> Request.DeviceFound(
                    deviceStoreResult.defaultTerminal,
                )

                is DeviceStoreResult.DefaultDeviceNotFound -> Request.DeviceNotFound

                else -> Request.Ignored
            }

        /**
         * Emits whatever getDefaultDevice emits. Because it runs under switchMap, a newer Setup
         * drops a lookup still in progress.
         */
        private fun fetchDefaultDevice(
            interactor: HipsUiInjectKeysInteractor,
            setup: Request.Setup,
        ) = interactor.hipsCore.getDefaultDevice()

        /**
         * take(1) reads a single snapshot and completes, so each DeviceFound starts at most one
         * injection. The device used comes from this snapshot rather than from the request.
         */
        private fun takeCurrentState(
            interactor: HipsUiInjectKeysInteractor,
            found: Request.DeviceFound,
        ) = interactor.stateObservable.take(1)

        /**
         * If the snapshot has no device, this emits one Failure with TECHNICAL_ERROR, which the
         * reducer stores as error with isFlowComplete false.
         */
        private fun startInjection(state: State) = when {
            state.currentTerminalDevice == null -> Observable.just(
                Request.Failure(
                    HipsException(
                        HipsDeclineErrorCode.TECHNICAL_ERROR,
                        "Terminal missing",
                    ),
                ),
            )

            // Short delay before the key injection flow is started
            else -> Observable.just(Unit).delay(500, TimeUnit.MILLISECONDS)
                .switchMap { injectKeys(state, it) }
        }

        /**
         * The !! depends on startInjection having already checked this same snapshot for a null
         * device.
         */
        private fun injectKeys(state: State, unit: Unit) =
            state.currentTerminalDevice!!.startInjectKeyFlow(true).map {
                wrapInjectionResult(it)
            }

        private fun wrapInjectionResult(injectionResult: InjectKeyResult) =
            Request.OnInjectionResult(injectionResult)

        /**
         * Only success continues the flow. Progress and failure results are already recorded by
         * the reducer, so they map to Ignored.
         */
        private fun mapInjectionResult(request: Request.OnInjectionResult) = when (request.injectKeyResult) {
            is InjectKeyResult.InjectionSuccess -> Request.FinalizeInjection

            else -> Request.Ignored
        }
    }

    sealed class Event

    // Every input to the reducer, whether sent from outside or produced by allSideEffects.
    sealed class Request {
        object Ignored : Request()
        object Setup : Request()
        data class DeviceFound(val currenTerminalDevice: TerminalDevice) : Request()
        object DeviceNotFound : Request()
        data class OnInjectionResult(val injectKeyResult: InjectKeyResult) : Request()
        data class Failure(val error: HipsException) : Request()
        object FinalizeInjection : Request()
    }

    // One snapshot of the dialog. The four isKeyInject flags mirror the latest known
    // injectKeyResult kind.
    data class State(
        val injectKeyResult: InjectKeyResult?,
        val connectionResult: ConnectionResult,
        val currentTerminalDevice: TerminalDevice?,
        val isFlowComplete: Boolean,
        val isKeyInjectLoading: Boolean,
        val isKeyInjectInProgress: Boolean,
        val isKeyInjectSuccessful: Boolean,
        val isKeyInjectError: Boolean,
        val error: HipsException?,
    )

    // Three independent streams are merged, and every request they produce is published back into
    // the interactor. In the second stream, switchMap means a new DeviceFound cancels a pending
    // delay or a running injection flow.
    val allSideEffects: Observable<Request> = Observable.mergeArray(
        requestObservable
            .ofType(Request.Setup::class.java)
            .switchMap { fetchDefaultDevice(this, it) }
            .map { mapDeviceStoreResult(it) },
        requestObservable
            .ofType(Request.DeviceFound::class.java)
            .switchMap { takeCurrentState(this, it) }
            .switchMap { startInjection(it) },
        requestObservable
            .ofType(Request.OnInjectionResult::class.java)
            .map { mapInjectionResult(it) },
    )

    // The side-effect loop is active only after this call, and disposing the returned Disposable
    // stops it.
    override fun subscribe(): Disposable = publish(allSideEffects)
}
