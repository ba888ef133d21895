/*
 * Runs the magnetic-swipe loyalty card read screen. It finds the default terminal, starts a read
 * on it, and turns the terminal's read results into requests. It then finishes the read on the
 * terminal and sends the screen a completion, failure or cancel event. Side-effect streams feed
 * requests into the base interactor, and the companion reducer folds those requests into State.
 * Each handler that needs the terminal takes one State snapshot, so it sees only what the reducer
 * stored before that snapshot was emitted.
 */
package com.obdatra.sdk.hips.ui.internal.view.loyaltycardread

import android.content.Context
import com.obdatra.sdk.core.HipsCore
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.result.ConnectionResult
import com.obdatra.sdk.core.internal.result.DeviceStoreResult
import com.obdatra.sdk.core.internal.result.HipsUiLoyaltyCardRead
import com.obdatra.sdk.core.internal.result.LoyaltyCardReadResult
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.common.model.HipsLoyaltyCardReadRequest
import com.obdatra.sdk.hips.common.model.HipsLoyaltyCardReadResult
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.internal.base.BaseInteractor
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Event
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Event.HandleCancelPayment
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Event.OnCompleted
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Event.OnCompletedWithFailure
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Request
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Request.CancelPress
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Request.DefaultDeviceFound
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Request.Disconnected
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Request.Disconnecting
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Request.Ignored
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Request.LoyaltyCardReadAttemptFailed
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Request.LoyaltyCardReadFailure
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Request.LoyaltyCardReadInProgress
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Request.LoyaltyCardReadResultReceived
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Request.LoyaltyCardReadSuccess
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.Request.Setup
import com.obdatra.sdk.hips.ui.internal.view.loyaltycardread.HipsUiLoyaltyCardReadInteractor.State
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * The initial request is replaced only when a Setup carrying a MagSwipe request reaches the
 * reducer; currentTerminalDevice stays null until a DefaultDeviceFound request is reduced.
 */
internal class HipsUiLoyaltyCardReadInteractor(
  private val hipsCore: HipsCore,
  private val schedulerProvider: SchedulerProvider,
  private val appContext: Context,
  private val logger: Logger
) : BaseInteractor<HipsUiLoyaltyCardReadInteractor.State, Request, Event>(
  initialState = State(
    HipsLoyaltyCardReadRequest.MagSwipe(""),
    LoyaltyCardReadResult.Idle,
    null,
    isMagSwipeInProgress = false,
    isMagSwipeSuccessful = false,
    didSwipeAttemptFail = false,
    error = null
  ),
  stateReducer = reducer(logger)
) {

  /**
   * The same simple class name the reducer uses in its own log calls, so both log under one tag.
   */
  private val logTag = HipsUiLoyaltyCardReadInteractor::class.java.simpleName

  /**
   * Wires each request type to its handler and merges them into one stream given to publish.
   */
  override fun subscribe(): Disposable {
    // switchMap drops the earlier inner stream when a request of the same type arrives again, so a
    // second Setup abandons the first device lookup and a second CancelPress drops the first
    // finish call. The result mapping uses map, so each result is translated without cancelling
    // anything.
    val sideEffectObservables = requestObservable
      .ofType(Setup::class.java)
      .switchMap { findDefaultDevice(it) }
      .mergeWith(
        requestObservable
          .ofType(DefaultDeviceFound::class.java)
          .switchMap { onDefaultDeviceFound(it) }
      )
      .mergeWith(
        requestObservable
          .ofType(LoyaltyCardReadResultReceived::class.java)
          .map { mapReadResult(it) }
      )
      .mergeWith(
        requestObservable
          .ofType(CancelPress::class.java)
          .switchMap { onCancelPress(it) }
      )
      .mergeWith(
        requestObservable
          .ofType(LoyaltyCardReadSuccess::class.java)
          .switchMap { onReadSuccess(it) }
      )
      .mergeWith(
        requestObservable
          .ofType(LoyaltyCardReadFailure::class.java)
          .switchMap { onReadFailure(it) }
      )
    return publish(sideEffectObservables)
  }

  /**
   * Looks up the default terminal and turns the answer into a DefaultDeviceFound request, or into
   * a failure event plus Ignored.
   */
  private fun findDefaultDevice(setup: Setup): Observable<Request> {
    // The lookup is subscribed on the io scheduler.
    return hipsCore.getDefaultDevice()
      .subscribeOn(schedulerProvider.io())
      .map { result ->
        when (result) {
          is DeviceStoreResult.DefaultDevice -> DefaultDeviceFound(result.defaultTerminal, setup.hipsUiLoyaltyCardRead)
          is DeviceStoreResult.BluetoothDisabled -> {
            // Bluetooth being off ends the screen at once with BLUETOOTH_DISABLED; Ignored is
            // returned so the reducer state is left as it is.
            publishEvent(
              OnCompletedWithFailure(
                HipsUiLoyaltyCardRead.Result.Failed(
                  HipsException(
                    HipsDeclineErrorCode.BLUETOOTH_DISABLED,
                    appContext.resources.getString(R.string.hips_sdk_ui_decline_error_bluetooth_disabled)
                  )
                )
              )
            )
            // Ignored falls into the reducer's else branch and returns the previous state
            // unchanged.
            Ignored
          }
          else -> {
            // Any other store result is treated as no default terminal configured.
            publishEvent(
              OnCompletedWithFailure(
                HipsUiLoyaltyCardRead.Result.Failed(
                  HipsException(
                    HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                    appContext.resources.getString(R.string.hips_sdk_ui_decline_error_default_terminal_not_found)
                  )
                )
              )
            )
            Ignored
          }
        }
      }
      .onErrorReturn {
        // Turns a lookup error into a failure event carrying the throwable's message, so the error
        // does not reach the merged stream and end the whole subscription.
        publishEvent(
          OnCompletedWithFailure(
            HipsUiLoyaltyCardRead.Result.Failed(
              HipsException(
                HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                it.message
              )
            )
          )
        )
        Ignored
      }
  }

  /**
   * Starts the read on the found terminal, using the MagSwipe request stored in the state at the
   * moment of the snapshot.
   */
  private fun onDefaultDeviceFound(defaultDeviceFound: DefaultDeviceFound): Observable<Request> {
    // take(1) reads a single state snapshot and then stops, so later state changes do not restart
    // the read.
    return stateObservable
      .take(1L)
      .switchMap {
        // Each read result is wrapped as LoyaltyCardReadResultReceived; the inner it here is the
        // read result, not the state.
        defaultDeviceFound.defaultTerminal
          .startLoyaltyCardRead(it.loyaltyCardReadRequest)
          .map { LoyaltyCardReadResultReceived(it) }
      }
  }

  /**
   * Logs every raw result and converts it into the request that the reducer and the success and
   * failure handlers match on.
   */
  private fun mapReadResult(readResult: LoyaltyCardReadResultReceived): Request {
    logger.log(logTag, readResult.toString())
    // Example: SwipeInProgress becomes LoyaltyCardReadInProgress, which sets isMagSwipeInProgress
    // to true; any result type not listed becomes Ignored.
    return when (val result = readResult.loyaltyCardReadResult) {
      is LoyaltyCardReadResult.SwipeInProgress -> LoyaltyCardReadInProgress
      is LoyaltyCardReadResult.SwipeAttemptFailed -> LoyaltyCardReadAttemptFailed
      is LoyaltyCardReadResult.SwipeSuccess -> LoyaltyCardReadSuccess(result.hipsLoyaltyCardReadResult)
      is LoyaltyCardReadResult.Failure -> LoyaltyCardReadFailure(result.hipsException)
      else -> Ignored
    }
  }

  /**
   * Cancels by finishing the read on the current terminal, and sends HandleCancelPayment once the
   * terminal reports Disconnected.
   */
  private fun onCancelPress(cancelPress: CancelPress): Observable<Request> {
    return stateObservable
      .take(1L)
      .switchMap {
        // A cancel pressed before any terminal is stored cannot finish a read, so the screen is
        // failed with the terminal-not-found error instead.
        if (it.currentTerminalDevice == null) {
          publishEvent(
            OnCompletedWithFailure(
              HipsUiLoyaltyCardRead.Result.Failed(
                HipsException(
                  HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                  appContext.resources.getString(R.string.hips_sdk_ui_decline_error_default_terminal_not_found)
                )
              )
            )
          )
          return@switchMap Observable.just(Ignored)
        }

        // The in-progress flag is passed as it stood in the snapshot, telling the terminal whether
        // a swipe was under way.
        finishLoyaltyCardRead(it.currentTerminalDevice, it.isMagSwipeInProgress)
          .map { handleDisconnected(it) }
      }
  }

  /**
   * Only Disconnected triggers the cancel event; a Disconnecting or Ignored report emits nothing
   * and waits for the next one.
   */
  private fun handleDisconnected(t: Request): Request {
    if (t is Disconnected) {
      publishEvent(HandleCancelPayment)
    }
    return Ignored
  }

  /**
   * On a successful swipe, waits for the terminal to disconnect before handing the card data to
   * the screen.
   */
  private fun onReadSuccess(success: LoyaltyCardReadSuccess): Observable<Request> {
    return stateObservable
      .take(1L)
      .switchMap {
        if (it.currentTerminalDevice == null) {
          publishEvent(
            OnCompletedWithFailure(
              HipsUiLoyaltyCardRead.Result.Failed(
                HipsException(
                  HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                  appContext.resources.getString(R.string.hips_sdk_ui_decline_error_default_terminal_not_found)
                )
              )
            )
          )
          return@switchMap Observable.just(Ignored)
        }

        // The success payload is captured from the request, not the state, so it survives until
        // the disconnect arrives.
        finishLoyaltyCardRead(it.currentTerminalDevice, it.isMagSwipeInProgress)
          .map { completeMagSwipe(success, it) }
      }
  }

  /**
   * Sends OnCompleted with the swiped card result only when t is Disconnected; always returns
   * Ignored.
   */
  private fun completeMagSwipe(success: LoyaltyCardReadSuccess, t: Request): Request {
    if (t is Disconnected) {
      publishEvent(OnCompleted(HipsUiLoyaltyCardRead.Result.MagSwipe(success.hipsLoyaltyCardReadResult)))
    }
    return Ignored
  }

  /**
   * Same finish-then-report sequence as onReadSuccess, but ends with the read's own exception.
   */
  private fun onReadFailure(failure: LoyaltyCardReadFailure): Observable<Request> {
    return stateObservable
      .take(1L)
      .switchMap {
        if (it.currentTerminalDevice == null) {
          publishEvent(
            OnCompletedWithFailure(
              HipsUiLoyaltyCardRead.Result.Failed(
                HipsException(
                  HipsDeclineErrorCode.DEFAULT_TERMINAL_NOT_FOUND_ERROR,
                  appContext.resources.getString(R.string.hips_sdk_ui_decline_error_default_terminal_not_found)
                )
              )
            )
          )
          return@switchMap Observable.just(Ignored)
        }

        finishLoyaltyCardRead(it.currentTerminalDevice, it.isMagSwipeInProgress)
          .map { failMagSwipe(failure, it) }
      }
  }

  /**
   * Reports the original read failure, not a disconnect error, once the terminal is Disconnected.
   */
  private fun failMagSwipe(failure: LoyaltyCardReadFailure, t: Request): Request {
    if (t is Disconnected) {
      publishEvent(OnCompletedWithFailure(HipsUiLoyaltyCardRead.Result.Failed(failure.hipsException)))
    }
    return Ignored
  }

  // Finishes the read on the terminal and maps its connection state to a request.
  private fun finishLoyaltyCardRead(currentTerminalDevice: TerminalDevice, isMagSwipeInProgress: Boolean): Observable<Request> {
    // Subscribes on io and observes on the ui scheduler, so the map below and the event publishing
    // downstream run on ui.
    return currentTerminalDevice.finishLoyaltyCardRead(isMagSwipeInProgress)
      .subscribeOn(schedulerProvider.io())
      .observeOn(schedulerProvider.ui())
      .map { result ->
        if (result is LoyaltyCardReadResult.OnConnectionResult) {
          // Only connection reports are meaningful here; Disconnecting and Disconnected map to the
          // matching requests and every other report becomes Ignored.
          when (result.connectionResult) {
            is ConnectionResult.Disconnecting -> Disconnecting
            is ConnectionResult.Disconnected -> Disconnected
            else -> Ignored
          }
        } else {
          Ignored
        }
      }
  }

  /**
   * Requests carry both user actions and results coming back from the side-effect streams; the
   * reducer switches on their type.
   */
  sealed class Request {
    object DefaultDeviceNotFound : Request()

    object CancelPress : Request()
    object Disconnecting : Request()
    object Disconnected : Request()

    object LoyaltyCardReadInProgress : Request()
    object LoyaltyCardReadAttemptFailed : Request()

    /**
     * Holds the caller's request; the reducer accepts it only if its inner request is MagSwipe.
     */
    data class Setup(val hipsUiLoyaltyCardRead: HipsUiLoyaltyCardRead.Request) : Request()
    data class LoyaltyCardReadSuccess(val hipsLoyaltyCardReadResult: HipsLoyaltyCardReadResult) : Request()
    data class LoyaltyCardReadFailure(val hipsException: HipsException) : Request()
    /**
     * Carries the terminal that the reducer stores and that the cancel, success and failure
     * handlers later finish.
     */
    data class DefaultDeviceFound(val defaultTerminal: TerminalDevice, val hipsUiLoyaltyCardReadRequest: HipsUiLoyaltyCardRead.Request) : Request()

    data class LoyaltyCardReadResultReceived(val loyaltyCardReadResult: LoyaltyCardReadResult) : Request()

    /**
     * Emitted when a step has nothing for the reducer to change.
     */
    object Ignored : Request()
  }

  /**
   * loyaltyCardReadResultState holds the latest raw read result; the boolean flags are derived by
   * the reducer from the mapped requests.
   */
  data class State(
    val loyaltyCardReadRequest: HipsLoyaltyCardReadRequest.MagSwipe,
    val loyaltyCardReadResultState: LoyaltyCardReadResult,
    val currentTerminalDevice: TerminalDevice?,
    val isMagSwipeInProgress: Boolean,
    val isMagSwipeSuccessful: Boolean,
    val didSwipeAttemptFail: Boolean,
    val error: HipsException?
  )

  /**
   * Events go to the screen through publishEvent; both OnCompleted and OnCompletedWithFailure end
   * the flow.
   */
  sealed class Event {
    data class OnCompleted(val magSwipeResult: HipsUiLoyaltyCardRead.Result.MagSwipe) : Event()
    data class OnCompletedWithFailure(val magSwipeFailure: HipsUiLoyaltyCardRead.Result.Failed) : Event()
    object HandleCancelPayment : Event()
  }

  /**
   * The reducer is built here because the constructor needs it before the instance, and its
   * logger, exist.
   */
  companion object {
    /**
     * Pure state transitions: for example, InProgress sets isMagSwipeInProgress true and clears
     * didSwipeAttemptFail, AttemptFailed sets didSwipeAttemptFail, and Success or Failure clears
     * isMagSwipeInProgress. A Setup whose request is not MagSwipe throws a TECHNICAL_ERROR
     * HipsException from inside the reducer.
     */
    private fun reducer(logger: Logger): (State, Request) -> State = { previousState: State, request: Request ->
      logger.log(HipsUiLoyaltyCardReadInteractor::class.java.simpleName, "new request: ${request::class.java.simpleName}")
      when (request) {
        is Setup -> when (val hipsLoyaltyCardReadRequest = request.hipsUiLoyaltyCardRead.hipsLoyaltyCardReadRequest) {
          is HipsLoyaltyCardReadRequest.MagSwipe -> previousState.copy(loyaltyCardReadRequest = hipsLoyaltyCardReadRequest)
          else -> throw HipsException(
            HipsDeclineErrorCode.TECHNICAL_ERROR,
            "Hips Non Payment launched with incorrect request type $hipsLoyaltyCardReadRequest"
          )
        }
        is DefaultDeviceFound -> previousState.copy(currentTerminalDevice = request.defaultTerminal)
        is LoyaltyCardReadResultReceived -> previousState.copy(loyaltyCardReadResultState = request.loyaltyCardReadResult)
        is LoyaltyCardReadInProgress -> previousState.copy(
          isMagSwipeInProgress = true,
          didSwipeAttemptFail = false
        )
        is LoyaltyCardReadAttemptFailed -> previousState.copy(didSwipeAttemptFail = true)
        is LoyaltyCardReadSuccess -> previousState.copy(
          isMagSwipeInProgress = false,
          isMagSwipeSuccessful = true
        )
        is LoyaltyCardReadFailure -> previousState.copy(
          isMagSwipeInProgress = false,
          isMagSwipeSuccessful = false
        )
        else -> previousState
      }
    }
  }
}
