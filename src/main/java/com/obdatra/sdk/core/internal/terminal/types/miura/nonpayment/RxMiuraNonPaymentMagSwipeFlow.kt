/*
 * Runs a non-payment magnetic stripe swipe on a Miura terminal and reports its progress as an
 * RxJava stream of NonPaymenMagSwipeResult events. start connects through the RxConnector, keeps
 * the manager's MpiClient and runs swipe attempts until the swipe step reports success or an
 * error. Each failed attempt is emitted before the next one runs. finishSession aborts an
 * in-progress transaction, resets the step's state and disconnects. The mpiClient field links the
 * two calls: start stores it, and finishSession compares it with the manager's current client.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.nonpayment

import android.content.res.Resources
import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.bluetooth.Device
import com.obdatra.sdk.core.internal.ext.reportException
import com.obdatra.sdk.core.internal.ext.toISO
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.result.NonPaymenMagSwipeResult
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.NonPaymentTransactionResponse
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.RxConnector
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.common.model.HipsNonPaymentMagSwipeResult
import com.obdatra.sdk.hips.common.model.HipsNonPaymentRequest
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

internal class RxMiuraNonPaymentMagSwipeFlow(
    val device: Device,
    val miuraManager: MiuraManager,
    val schedulerProvider: SchedulerProvider,
    val logger: Logger,
    val appResources: Resources
) {

    private val tag = this::class.java.simpleName

    /**
     * Null until start has connected successfully. finishSession only compares it with the
     * manager's client for logging and never aborts through it.
     */
    private var mpiClient: MpiClient? = null

    /**
     * Typed to NonPaymenMagSwipeResult, so connect and disconnect can report through the same
     * emitter that the flow uses for swipe results.
     */
    private val connector =
        RxConnector<NonPaymenMagSwipeResult>(device, miuraManager, appResources, logger)

    private val interfaceType: InterfaceType = InterfaceType.MPI

    /**
     * Holds transaction state across retries. Only finishSession clears that state, through
     * resetTransactionState.
     */
    private val swipeStep =
        MiuraNonPaymentMagSwipeStep(interfaceType, logger, appResources)


    fun finishSession(isInProgress: Boolean): Observable<NonPaymenMagSwipeResult> {
        logger.log(tag, "RxMiuraNonPaymentMagSwipeFlow finishSession() isInProgress $isInProgress")

        // Nothing aborts or disconnects until the stream is subscribed. Unlike start, there is no
        // subscribeOn here, so the work runs on the subscriber's thread.
        return Observable.create { emitter ->
            if(isInProgress) {
                // The abort targets the client the manager holds now, not the one start stored. A
                // mismatch is only logged and never prevents the abort.
                val currentClient = miuraManager.mpiClient
                if(currentClient != mpiClient) {
                    logger.log(tag, "RxMiuraNonPaymentMagSwipeFlow finishSession() Client changed")
                }
                if (currentClient != null) {
                    val wasAborted = swipeStep.abortTransaction(currentClient)
                    logger.log(
                        tag,
                        "RxMiuraNonPaymentMagSwipeFlow finishSession() was aborted $wasAborted"
                    )
                }
            }

            // Runs whether or not a transaction was in progress and whatever the abort returned.
            swipeStep.resetTransactionState()

            // Uses a 5000 timeout, half of the one connect uses. Only the connection result is
            // emitted here, and this block never calls onComplete itself.
            connector.disconnect(5000L, emitter) { connectionResult ->
                logger.log(
                    tag, "RxMiuraNonPaymentMagSwipeFlow finishSession() $connectionResult "
                )

                emitter.onNext(
                    NonPaymenMagSwipeResult.OnConnectionResult(
                        connectionResult
                    )
                )
            }
        }
    }

    fun start(hipsNonPaymentRequestMagSwipe: HipsNonPaymentRequest.MagSwipe):
            Observable<NonPaymenMagSwipeResult> {

        return Observable.create<NonPaymenMagSwipeResult> { emitter ->
            try {
                // Connection states reach subscribers through this callback before any swipe
                // starts.
                val connected = connector.connect(10000L, emitter) { connectionResult ->
                    emitter.onNext(
                        NonPaymenMagSwipeResult.OnConnectionResult(
                            connectionResult
                        )
                    )
                }

                // This is a plain Exception, not a HipsException, so the catch below skips it.
                // Observable.create turns it into onError, and onErrorReturn then maps it to
                // UNEXPECTED_ERROR with code 104.
                if (!connected) throw Exception("Could not connect")

                mpiClient = miuraManager.mpiClient ?: throw Exception("Failed to initialize")

                // First attempt to swipe
                runSwipe(hipsNonPaymentRequestMagSwipe, 0, mpiClient!!, emitter)

            } catch (hipsException: HipsException) {
                logger.log(
                    tag,
                    "handleNonPaymentSwipeTransaction Error $hipsException"
                )
                // A HipsException thrown synchronously becomes a Failure item rather than a stream
                // error.
                emitter.onNext(NonPaymenMagSwipeResult.Failure(hipsException))
            }
        }
            .subscribeOn(schedulerProvider.io())
            .onErrorReturn { exception ->
                when (exception) {
                    is HipsException -> {
                        // A HipsException that arrives as an error is passed on unchanged as a
                        // Failure. onErrorReturn emits this one item and then completes the
                        // stream.
                        NonPaymenMagSwipeResult.Failure(exception)
                    }

                    else -> {
                        // Any other throwable is reported with code 104 and wrapped in a generic
                        // unexpected-error HipsException.
                        reportException(exception, 104)
                        NonPaymenMagSwipeResult.Failure(
                            HipsException(
                                HipsDeclineErrorCode.UNEXPECTED_ERROR,
                                appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                                104,
                                exception
                            )
                        )
                    }
                }
            }
    }

    /**
     * Calls itself after each failed swipe, passing the retry count the step reported. The step
     * alone therefore decides when attempts stop, and every retry adds a stack frame.
     */
    private fun runSwipe(
        magSwipe: HipsNonPaymentRequest.MagSwipe,
        currentSwipeAttempts: Int,
        mpiClient: MpiClient,
        emitter: ObservableEmitter<NonPaymenMagSwipeResult>
    ) {
        val tranResult = swipeStep.startTransaction(
            magSwipe,
            currentSwipeAttempts,
            emitter, mpiClient
        )

        // On success the result carries the current time in ISO form and the NOT_DECLINED reason.
        // Each plain track becomes "-" when it is null.
        when (tranResult) {
            is NonPaymentTransactionResponse.CardSwipeOK -> {
                // Success
                val hipsTransactionSuccess =
                    HipsNonPaymentMagSwipeResult(
                        System.currentTimeMillis().toISO(),
                        HipsDeclineErrorCode.NOT_DECLINED.reason,
                        "",
                        null,
                        "1.2.4",
                        tranResult.magSwipeSummary.plainTrack1String
                            ?: "-",
                        tranResult.magSwipeSummary.plainTrack2String
                            ?: "-",
                        tranResult.magSwipeSummary.plainTrack3String
                            ?: "-"
                    )

                // No onComplete follows, so the stream stays open until the subscriber disposes of
                // it.
                emitter.onNext(NonPaymenMagSwipeResult.SwipeSuccess(hipsTransactionSuccess))
            }

            is NonPaymentTransactionResponse.CardSwipeFailed -> {
                // Retry swipe
                emitter.onNext(
                    NonPaymenMagSwipeResult.SwipeAttemptFailed(tranResult.nbrOfRetries)
                )
                runSwipe(magSwipe, tranResult.nbrOfRetries, mpiClient, emitter)
            }

            is NonPaymentTransactionResponse.CardSwipeError -> {
                val hipsException = tranResult.hipsException

                // Ends the attempts. The error goes out as an item, not through onError.
                emitter.onNext(NonPaymenMagSwipeResult.Failure(hipsException))
            }
        }
    }
}
