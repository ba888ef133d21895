/*
 * Reads a loyalty card by magnetic swipe and reports progress as an RxJava stream of
 * LoyaltyCardReadResult events. startMagSwipe connects through the connector and takes the
 * MpiClient from the manager. It then runs the shared swipe step, retrying after each failed
 * swipe, and turns every error into a Failure item. finishSession is meant to run after
 * startMagSwipe: it aborts any transaction in progress, resets the step and disconnects. The
 * stored client and the shared step are the state that links the two calls.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.magswipe

import android.content.res.Resources
import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.InternalReasonCode
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.bluetooth.Device
import com.obdatra.sdk.core.internal.ext.reportException
import com.obdatra.sdk.core.internal.ext.toISO
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.result.LoyaltyCardReadResult
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.LoyaltyCardReadResponse
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.RxConnector
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.common.model.HipsLoyaltyCardReadRequest
import com.obdatra.sdk.hips.common.model.HipsLoyaltyCardReadResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

class RxMiuraMagSwipeFlow(
    device: Device,
    private val miuraManager: MiuraManager,
    private val schedulerProvider: SchedulerProvider,
    private val logger: Logger,
    private val appResources: Resources
) {
    /**
     * Set only by startMagSwipe; finishSession merely compares it with the manager's current
     * client and logs a mismatch.
     */
    private var mpiClient: MpiClient? = null
    private val tag = "RxMiuraMagSwipeFlow"
    /**
     * Typed on LoyaltyCardReadResult so connection events flow into the same stream as swipe
     * events.
     */
    private val connector = RxConnector<LoyaltyCardReadResult>(device, miuraManager, appResources, logger)

    /**
     * A single step instance serves both start and finish, so the abort and reset in finishSession
     * act on the same transaction state the swipe used.
     */
    private val magSwipeStep = MiuraMagSwipeStep(InterfaceType.MPI, logger, appResources)

    fun startMagSwipe(
        hipsLoyaltyCardReadRequestMagSwipe: HipsLoyaltyCardReadRequest.MagSwipe
    ): Observable<LoyaltyCardReadResult> {
        return Observable.create<LoyaltyCardReadResult> { emitter ->
            try {
                logger.log(tag, "startMagSwipe initializing.. ")
                // connect returns a Boolean, and takeIf turns false into null. The elvis then
                // throws IllegalStateException, which the catch below sends on as onError.
                connector.connect(
                    PAYMENT_SESSION_TIMEOUT,
                    emitter
                ) { result -> emitter.onNext(LoyaltyCardReadResult.OnConnectionResult(result)) }
                    .takeIf { it } ?: error("Could not connect")
                val client = miuraManager.mpiClient ?: error("Failed to initialize mpiClient")
                mpiClient = client
                // This call blocks until the swipe succeeds, throws or the step returns null, so
                // onComplete is only emitted after the whole retry loop.
                handleSwipeResponse(
                    swipe = hipsLoyaltyCardReadRequestMagSwipe,
                    swipeAttempt = 0,
                    client = client,
                    emitter = emitter
                )
                emitter.onComplete()
            } catch (e: Exception) {
                logger.log(tag, "startMagSwipe interrupted.. ")
                // After disposal RxJava would route this error to its global handler instead of
                // the subscriber, so it is dropped.
                if (!emitter.isDisposed) {
                    emitter.onError(e)
                }
            }
        }
            .subscribeOn(schedulerProvider.io())
            .doOnComplete { logger.log(tag, "startMagSwipe completed.. ") }
            .onErrorReturn { error ->
                if (error is HipsException) {
                    LoyaltyCardReadResult.Failure(error)
                } else {
                    error.reportException(InternalReasonCode.TERMINAL_NON_PAYMENT_MAG_SWIPE_FAILED)
                    LoyaltyCardReadResult.Failure(
                        HipsException(
                            HipsDeclineErrorCode.UNEXPECTED_ERROR,
                            appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                            InternalReasonCode.TERMINAL_NON_PAYMENT_MAG_SWIPE_FAILED,
                            error
                        )
                    )
                }
            }
    }

    private fun handleSwipeResponse(
        swipe: HipsLoyaltyCardReadRequest.MagSwipe,
        swipeAttempt: Int,
        client: MpiClient,
        emitter: ObservableEmitter<LoyaltyCardReadResult>
    ) {
        // A null response ends the attempt silently and emits nothing.
        when (val response = magSwipeStep.startTransaction(swipe, swipeAttempt, emitter, client)) {
            is LoyaltyCardReadResponse.CardSwipeOK -> {
                // Tracks the reader did not return are filled with "-" instead of null.
                val hipsLoyaltyCardReadResult = HipsLoyaltyCardReadResult(
                    System.currentTimeMillis().toISO(),
                    HipsDeclineErrorCode.NOT_DECLINED.reason,
                    "",
                    null,
                    "1.0",
                    response.magSwipeSummary.plainTrack1String ?: "-",
                    response.magSwipeSummary.plainTrack2String ?: "-",
                    response.magSwipeSummary.plainTrack3String ?: "-"
                )
                emitter.onNext(LoyaltyCardReadResult.SwipeSuccess(hipsLoyaltyCardReadResult))
            }
            is LoyaltyCardReadResponse.CardSwipeFailed -> {
                // The step's retry count becomes the next swipeAttempt. For example, a failure
                // with nbrOfRetries 1 emits SwipeAttemptFailed(1) and recurses with swipeAttempt
                // 1. Stack depth grows by one for each failed swipe.
                emitter.onNext(LoyaltyCardReadResult.SwipeAttemptFailed(response.nbrOfRetries))
                handleSwipeResponse(swipe, response.nbrOfRetries, client, emitter)
            }
            is LoyaltyCardReadResponse.CardSwipeError -> throw response.hipsException
            null -> Unit
        }
    }

    fun finishSession(isPaymentInProgress: Boolean): Observable<LoyaltyCardReadResult> {
        logger.log(tag, "RxMiuraMagSwipeFlow finishSession() isInProgress $isPaymentInProgress")
        // This stream has no subscribeOn or onErrorReturn, so it runs on the subscriber's thread,
        // and an exception from abort or disconnect reaches the subscriber as onError.
        return Observable.create { emitter ->
            if (isPaymentInProgress) {
                val client = miuraManager.mpiClient
                // Even on a mismatch, the abort uses the manager's current client.
                if (client != mpiClient) {
                    logger.log(tag, "RxMiuraMagSwipeFlow finishSession() Client changed")
                }
                if (client != null) {
                    val wasAborted = magSwipeStep.abortTransaction(client)
                    logger.log(tag, "RxMiuraMagSwipeFlow finishSession() was aborted $wasAborted")
                }
            }

            // The reset runs whether or not a transaction was in progress.
            magSwipeStep.resetTransactionState()

            connector.disconnect(
                DISCONNECTION_TIMEOUT,
                emitter
            ) { connectionResult ->
                logger.log(tag, "RxMiuraMagSwipeFlow finishSession() $connectionResult ")
                emitter.onNext(LoyaltyCardReadResult.OnConnectionResult(connectionResult))
            }
            emitter.onComplete()
        }
    }

    companion object {
        /**
         * Passed to disconnect in finishSession; the value below is passed to connect in
         * startMagSwipe.
         */
        private const val DISCONNECTION_TIMEOUT = 5000L
        private const val PAYMENT_SESSION_TIMEOUT = 10000L
    }
}
