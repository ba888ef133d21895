package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.forget_device

import com.obdatra.sdk.core.HipsCore
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.result.DeviceStoreResult
import com.obdatra.sdk.hips.ui.internal.base.BaseInteractor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

internal class HipsUiForgetDeviceInteractor(
    private val hipsCore: HipsCore,
    logger: Logger,
) : BaseInteractor<
        HipsUiForgetDeviceInteractor.State,
        HipsUiForgetDeviceInteractor.Request,
        HipsUiForgetDeviceInteractor.Event>(
    initialState = State(
        isSuccess = false,
    ),
    stateReducer = { state, request -> reduce(logger, state, request) },
) {

    data class State(
        val isSuccess: Boolean,
    )

    sealed class Request {
        // A request that is neither logged nor changes the state
        internal object Ignored : Request()

        // The request sent from the UI when the confirm button is clicked
        internal object Confirm : Request()

        // The result of the device removal
        internal data class OnResult(
            val isSuccess: Boolean,
        ) : Request()

        internal data class OnFailed(
            val throwable: Throwable,
        ) : Request()
    }

    sealed class Event {
        // Published when the default device has been removed
        internal object OnDeviceForgotten : Event()
    }

    // switchMap drops a removal still in flight when Confirm comes again. onErrorReturn turns an
    // error into one OnFailed and ends only that removal, so a later Confirm is still handled.
    private val allSideEffects = Observable.mergeArray(
        requestObservable
            .ofType(Request.Confirm::class.java)
            .switchMap { confirm ->
                removeDevice(confirm)
                    .map { result -> mapResult(result) }
                    .onErrorReturn { e -> toFailure(e) }
            }
    )

    // The side-effect results are published back as requests, so they pass through reduce.
    override fun subscribe(): Disposable = publish(allSideEffects)

    private fun removeDevice(
        confirm: Request.Confirm,
    ): Observable<DeviceStoreResult> = hipsCore.removeDevice()

    private fun mapResult(result: DeviceStoreResult): Request = when (result) {
        is DeviceStoreResult.DefaultDeviceRemoved -> {
            // Only DefaultDeviceRemoved publishes OnDeviceForgotten; every other result maps to
            // OnResult(false) with no event.
            Request.OnResult(true).also { publishEvent(Event.OnDeviceForgotten) }
        }

        else -> Request.OnResult(false)
    }

    private fun toFailure(e: Throwable) = Request.OnFailed(e)

    companion object {

        private fun reduce(
            logger: Logger,
            state: State,
            request: Request,
        ): State {
            // Ignored requests are skipped here so they do not fill the log.
            if (request !is Request.Ignored) {
                logger.log("HipsUiForgetDeviceInteractor", "New request: $request")
            }

            // Only OnResult changes the state; Confirm and OnFailed leave isSuccess as it was.
            return when (request) {
                is Request.OnResult -> state.copy(isSuccess = request.isSuccess)

                else -> state
            }
        }

    }

}
