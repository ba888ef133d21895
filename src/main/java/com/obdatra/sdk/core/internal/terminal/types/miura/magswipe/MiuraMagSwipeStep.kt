/*
 * Reads one magnetic-stripe swipe from a terminal reached through an MpiClient and reports
 * progress through an Rx emitter. startTransaction claims an atomic started flag, shows the
 * request's prompt and emits SwipeInProgress; waitForCardData then registers a card-status
 * handler, asks the client for card status and blocks up to 30 seconds on a queue that the handler
 * fills. A good swipe returns CardSwipeOK with the track data. A failed read returns
 * CardSwipeFailed with the next attempt number until the limit is reached, and then throws
 * INVALID_CARD. Only the retry path clears the started flag itself, so after a success or an
 * exception the caller must call resetTransactionState before starting again.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.magswipe

import android.content.res.Resources
import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.android.terminal.miura.events.MpiEventHandler
import com.obdatra.sdk.android.terminal.miura.tlv.CardData

import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.InternalReasonCode
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.result.LoyaltyCardReadResult
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.EmvCardData
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.EmvCardStatus
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.LoyaltyCardReadResponse
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.MagSwipeSummary
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.MiuraSwipeTransaction
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.displayTextOnTerminal
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.common.model.HipsLoyaltyCardReadRequest
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.IOException
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class MiuraMagSwipeStep(
    private val deviceInterface: InterfaceType,
    private val logger: Logger,
    private val appResources: Resources
) {

    /**
     * Claimed by compareAndSet in startTransaction and cleared only by resetTransactionState; it
     * blocks a second concurrent or unreset start.
     */
    private val transactionStarted = AtomicBoolean()
    /**
     * Set by abortTransaction and cleared by resetTransactionState; it is read only for the log
     * line in the IOException path.
     */
    private val abortAttempted = AtomicBoolean()

    /**
     * Compared with the caller's attempt count. For example, a call with count 2 returns
     * CardSwipeFailed(3), and the next call with count 3 throws.
     */
    private val maxSwipeAttempts = 3

    init {
        transactionStarted.set(false)
        abortAttempted.set(false)
    }

    /**
     * Blocks until the terminal reports a card status other than ErrNoMsrData, or until 30 seconds
     * pass. The handler is deregistered on timeout, on interrupt and on success.
     */
    @Throws(HipsException::class, InterruptedException::class)
    private fun waitForCardData(
        mpiClient: MpiClient
    ): EmvCardData {

        val TAG = MiuraMagSwipeStep::class.java.simpleName

        // Each call creates its own unbounded queue, so offer from the event handler never fails
        // or blocks.
        val cardStatusQueue: BlockingQueue<EmvCardData> = LinkedBlockingQueue()
        val cardTimeoutMillis: Long = 30000

        val newCardData = Unit
        logger.log(TAG, "newCardData: $newCardData")

        // ErrNoMsrData events are dropped so the wait continues. Any other status, including
        // CardInsertedOk, is queued and ends the wait.
        val CardStatusChangedHandler = MpiEventHandler<CardData> { cardStatusData ->
            val emvCardStatus = MiuraSwipeTransaction.canProcessMagSwipe(cardStatusData)
            logger.log(TAG, "emvCardStatus: $emvCardStatus")
            when (emvCardStatus) {
                EmvCardStatus.ErrNoMsrData -> {
                    // No magstripe data yet; keep waiting for the next status change
                }
                else -> {
                    cardStatusQueue.offer(EmvCardData(emvCardStatus, cardStatusData))
                }
            }
        }

        // The handler is registered before status is requested, so an event raised in response to
        // the request cannot be missed.
        mpiClient.mpiEvents.CardStatusChanged.register(CardStatusChangedHandler)
        mpiClient.cardStatus(
            deviceInterface,
            false,
            false,
            true,
            true,
            true
        )
        val startTime = System.currentTimeMillis()
        logger.log(TAG, "CardStatusChanged waitForCardDataEvent Queue: ${cardStatusQueue.size}")
        // poll returns null on timeout. On interrupt the handler is removed before the exception
        // propagates, so it cannot feed a queue nobody reads.
        val emvCardStatus = try {
            cardStatusQueue.poll(cardTimeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            mpiClient.mpiEvents.CardStatusChanged.deregister(CardStatusChangedHandler)
            throw e
        }

        val totalTime = (System.currentTimeMillis() - startTime)
        logger.log(
            TAG,
            "CardStatusChanged waitForCardDataEvent polled for $totalTime ms Queue: ${cardStatusQueue.size} CardData received: ${emvCardStatus != null}"
        )
        if (emvCardStatus == null) {
            logger.log(
                TAG, StringBuilder("CardStatusChanged waitForCardDataEvent Card not inserted after ")
                    .append(cardTimeoutMillis).append(" ms! Cancelling transaction").toString()
            )
        }
        // A null result means no usable status arrived within cardTimeoutMillis. This becomes a
        // TIMEOUT decline.
        if (emvCardStatus == null) {
            mpiClient.mpiEvents.CardStatusChanged.deregister(CardStatusChangedHandler)
            throw HipsException(
                HipsDeclineErrorCode.TIMEOUT,
                appResources.getString(R.string.hips_core_decline_error_timeout),
                InternalReasonCode.TERMINAL_NON_PAYMENT_START_TRANSACTION_WAIT_FOR_CARD_DATA
            )
        }
        // Deregistering here stops later status events from reaching this call's abandoned queue.
        mpiClient.mpiEvents.CardStatusChanged.deregister(CardStatusChangedHandler)
        return emvCardStatus
    }

    /**
     * Sends the abort through the client and returns the client's result. It leaves
     * transactionStarted set, so a later start still needs resetTransactionState.
     */
    fun abortTransaction(mpiClient: MpiClient): Boolean {
        val TAG = MiuraMagSwipeStep::class.java.simpleName
        logger.log(TAG, "abortTransaction")
        abortAttempted.set(true)
        val abortResult = mpiClient.abortTransaction(deviceInterface)
        if (!abortResult) {
            logger.log(TAG, "abortTransaction failed")
        }
        return abortResult
    }

    /**
     * Clears both flags so that startTransaction can claim the started flag again.
     */
    fun resetTransactionState() {
        val TAG = MiuraMagSwipeStep::class.java.simpleName
        logger.log(TAG, "finalize")
        abortAttempted.set(false)
        transactionStarted.set(false)
    }

    /**
     * Runs one swipe attempt. It returns CardSwipeOK on success or CardSwipeFailed carrying the
     * incremented attempt count, and it throws on re-entry, a null client, too many attempts, a
     * timeout or an IOException.
     */
    @Throws(HipsException::class, InterruptedException::class)
    fun startTransaction(
        hipsLoyaltyCardReadRequestMagSwipe: HipsLoyaltyCardReadRequest.MagSwipe,
        currentSwipeAttempts: Int,
        emitter: ObservableEmitter<LoyaltyCardReadResult>,
        mpiClient: MpiClient?
    ): LoyaltyCardReadResponse? {

        val TAG = MiuraMagSwipeStep::class.java.simpleName
        // The flag is claimed before the null-client check, so a null client also leaves it set
        // until resetTransactionState runs.
        if (!transactionStarted.compareAndSet(false, true)) {
            throw HipsException(
                HipsDeclineErrorCode.TECHNICAL_ERROR,
                appResources.getString(R.string.hips_core_decline_error_technical_error),
                InternalReasonCode.TERMINAL_NON_PAYMENT_START_TRANSACTION_ALREADY_STARTED
            )
        }

        if (mpiClient == null) {
            throw HipsException(
                HipsDeclineErrorCode.TECHNICAL_ERROR,
                appResources.getString(R.string.hips_core_decline_error_technical_error),
                InternalReasonCode.TERMINAL_NON_PAYMENT_START_TRANSACTION_MPI_CLIENT_NOT_INIT
            )
        }

        try {

            mpiClient.displayTextOnTerminal("\n" + hipsLoyaltyCardReadRequestMagSwipe.displayText, 0, deviceInterface)

            // This is emitted before the blocking wait so subscribers learn that the terminal is
            // awaiting a swipe.
            emitter.onNext(LoyaltyCardReadResult.SwipeInProgress)

            val emvCardData = waitForCardData(mpiClient)
            // The status is classified again from the raw card data instead of reusing the status
            // stored in emvCardData.
            val emvCardStatus = MiuraSwipeTransaction.canProcessMagSwipe(emvCardData.cardData)

            logger.log(TAG, "emvCardStatusResponse $emvCardStatus")

            return when (emvCardStatus) {
                EmvCardStatus.CardSwipeOk -> {
                    // The masked track 2, SRED data with its KSN, and the plain track data and
                    // strings are copied from the card data into the summary.
                    val swipeCardReadData = MagSwipeSummary(
                        emvCardData.cardData.maskedTrack2Data,
                        emvCardData.cardData.sredData,
                        emvCardData.cardData.sredKSN,
                        emvCardData.cardData.plainTrack1Data,
                        emvCardData.cardData.plainTrack2Data,
                        emvCardData.cardData.plainTrack1String,
                        emvCardData.cardData.plainTrack2String,
                        emvCardData.cardData.plainTrack3String,
                    )
                    LoyaltyCardReadResponse.CardSwipeOK(magSwipeSummary = swipeCardReadData)
                }

                // Every status other than a good swipe, including a chip insertion, counts as a
                // failed swipe attempt.
                EmvCardStatus.CardIncompatibleError,
                EmvCardStatus.ErrNoMaskedTrack2Data,
                EmvCardStatus.ErrNoMsrData,
                EmvCardStatus.ErrNoServiceCode,
                EmvCardStatus.CardInsertedOk,
                EmvCardStatus.NoCardPresentError -> {
                    // A count of 3 or more ends retries with an INVALID_CARD decline, and the flag
                    // stays set.
                    if (currentSwipeAttempts >= maxSwipeAttempts) {
                        throw HipsException(
                            HipsDeclineErrorCode.INVALID_CARD,
                            appResources.getString(R.string.hips_core_decline_error_invalid_card),
                            InternalReasonCode.TERMINAL_NON_PAYMENT_MAG_SWIPE_ATTEMPT_FAILED
                        )
                    }
                    // Resetting here lets the caller start the next attempt immediately with the
                    // returned count.
                    resetTransactionState()
                    val cardReadError =
                        appResources.getString(R.string.hips_core_card_read_error_please_try_again)
                    mpiClient.displayTextOnTerminal(cardReadError, 2000, deviceInterface)
                    // The caller passes this number back as currentSwipeAttempts on the next call.
                    LoyaltyCardReadResponse.CardSwipeFailed(currentSwipeAttempts + 1)
                }
            }
        } catch (e: IOException) {
            // IOException from the display or card-status calls ends up here. The method logs it,
            // sends an abort without checking the result, and rethrows it as UNEXPECTED_ERROR
            // without resetting the flags.
            logger.log(
                TAG,
                StringBuilder("process() exception! msg:{} ").append(e.message).append(' ')
                    .append(e).toString()
            )
            logger.log(TAG, "mAbortAttempted ${abortAttempted.get()}")
            mpiClient.abortTransaction(deviceInterface)

            throw HipsException(
                HipsDeclineErrorCode.UNEXPECTED_ERROR,
                appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                InternalReasonCode.TERMINAL_NON_PAYMENT_START_TRANSACTION_FAILED
            )
        }
    }
}
