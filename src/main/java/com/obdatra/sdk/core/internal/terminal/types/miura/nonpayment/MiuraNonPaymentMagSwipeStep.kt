/*
 * Reads one magnetic-stripe swipe from a Miura terminal for a non-payment request and turns it
 * into a response. startTransaction shows the request's prompt, emits SwipeInProgress, then blocks
 * in waitForCardData until a card-status event is queued or 30 seconds pass. The event handler
 * classifies each CardData and queues anything but an empty slot, and startTransaction repeats
 * that classification on the polled result to return CardSwipeOK, return CardSwipeFailed with the
 * next attempt number, or throw a HipsException. transactionActive rejects overlapping calls, and
 * only resetTransactionState clears it, so callers must reset before a new transaction.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.nonpayment

import android.content.res.Resources
import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.android.terminal.miura.events.MpiEventHandler
import com.obdatra.sdk.android.terminal.miura.tlv.CardData
import com.obdatra.sdk.android.terminal.miura.tlv.HexUtil
import com.obdatra.sdk.core.R
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.result.NonPaymenMagSwipeResult
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.EmvCardData
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.EmvCardStatus
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.MagSwipeSummary
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.MiuraSwipeTransaction
import com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.NonPaymentTransactionResponse
import com.obdatra.sdk.core.internal.terminal.types.miura.utils.displayTextOnTerminal
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.common.model.HipsNonPaymentRequest
import io.reactivex.ObservableEmitter
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class MiuraNonPaymentMagSwipeStep(
    val deviceInterface: InterfaceType,
    val logger: Logger,
    val appResources: Resources
) {

    /**
     * Claimed by the compare-and-set at the start of startTransaction; set back to false only in
     * resetTransactionState.
     */
    private val transactionActive = AtomicBoolean()
    /**
     * Set by abortTransaction and cleared by resetTransactionState; in this class it is read only
     * for the log line on the IOException path.
     */
    private val abortAttempted = AtomicBoolean()
    /**
     * Compared with the caller's attempt count: attempts 1 and 2 fail softly with
     * CardSwipeFailed(2) and CardSwipeFailed(3), while an unreadable swipe at attempt 3 or higher
     * throws INVALID_CARD.
     */
    private val maxSwipeAttempts = 3

    private val logTag = MiuraNonPaymentMagSwipeStep::class.java.simpleName

    /**
     * Upper bound for the single poll in waitForCardData, after which the read ends as a TIMEOUT
     * decline.
     */
    private val cardDataTimeoutMillis: Long = 30000

    init {
        transactionActive.set(false)
        abortAttempted.set(false)
    }

    @Throws(HipsException::class)
    private fun waitForCardData(mpiClient: MpiClient): EmvCardData {
        val responseQueue = LinkedBlockingQueue<EmvCardData>()
        // Card-status reporting is requested before the handler below is registered on
        // CardStatusChanged.
        mpiClient.cardStatus(deviceInterface, false, false, true, true, true)
        logger.log(logTag, "newCardData: ${Unit}")

        // Events are handed to the waiting thread through responseQueue, so the handler never
        // returns a value itself.
        val eventHandler = object : MpiEventHandler {
            override fun handle(source: Any) {
                val c = source as CardData?
                val cardStatus = MiuraSwipeTransaction.canProcessMagSwipe(c!!)
                logger.log(logTag, "emvCardStatus: $cardStatus")
                logger.log(logTag, "cardData: $c")

                // An empty card slot is no swipe result; keep waiting
                if (cardStatus == EmvCardStatus.ICC_EMPTY)
                    return
                // The queue is unbounded, so offer never blocks; only the first queued entry is
                // taken by the poll below.
                responseQueue.offer(EmvCardData(cardStatus, c))
            }
        }
        mpiClient.mpiEvents.CardStatusChanged.register(eventHandler)

        val startTime = System.currentTimeMillis()
        logger.log(logTag, "CardStatusChanged waitForCardDataEvent Queue: ${responseQueue.size}")
        var cardData: EmvCardData? = null

        try {
            // Returns null once cardDataTimeoutMillis passes with nothing queued.
            val polledData = responseQueue.poll(cardDataTimeoutMillis, TimeUnit.MILLISECONDS)
            val totalTime = System.currentTimeMillis() - startTime
            logger.log(logTag, "CardStatusChanged waitForCardDataEvent polled for ${totalTime} ms Queue: ${responseQueue.size} CardData: $polledData")
            if (polledData == null) {
                logger.log(logTag, "CardStatusChanged waitForCardDataEvent Card not inserted after $cardDataTimeoutMillis ms! Cancelling transaction")
            } else {
                cardData = polledData
            }
        } catch (ex: InterruptedException) {
            logger.log(logTag, "CardStatusChanged waitForCardDataEvent Interrupted whilst reading card data? Cancelling transaction")
        }

        // A timeout and an interruption both end here and are reported the same way, as TIMEOUT
        // with code 110.
        if (cardData == null) {
            throw HipsException(
                HipsDeclineErrorCode.TIMEOUT,
                appResources.getString(R.string.hips_core_decline_error_timeout),
                110
            )
        }

        // Removing the handler after a result stops later status changes from feeding this call's
        // queue.
        mpiClient.mpiEvents.CardStatusChanged.deregister(eventHandler)
        return cardData
    }

    /**
     * Returns the client's abort result and sets abortAttempted whether or not the abort succeeds;
     * transactionActive is left unchanged.
     */
    fun abortTransaction(
        mpiClient: MpiClient
    ): Boolean {
        logger.log(logTag, "abortTransaction")

        abortAttempted.set(true)
        val abortTransaction = mpiClient.abortTransaction(deviceInterface)
        if (!abortTransaction) {
            logger.log(logTag, "abortTransaction failed")
        }
        return abortTransaction
    }

    /**
     * Clears both flags so the next startTransaction passes its guard; startTransaction calls it
     * itself only on the retryable-failure path.
     */
    fun resetTransactionState() {
        logger.log(logTag, "finalize")
        abortAttempted.set(false)
        transactionActive.set(false)
    }

    @Throws(
        HipsException::class,
        InterruptedException::class
    )
    fun startTransaction(
        hipsNonPaymentRequestMagSwipe: HipsNonPaymentRequest.MagSwipe,
        currentSwipeAttempts: Int,
        emitter: ObservableEmitter<NonPaymenMagSwipeResult>,
        mpiClient: MpiClient?
    ): NonPaymentTransactionResponse {

        // A second call while the flag is still true throws TECHNICAL_ERROR 108; the flag is
        // claimed before the client is checked for null.
        if (transactionActive.compareAndSet(false, true).not()) {
            throw HipsException(
                HipsDeclineErrorCode.TECHNICAL_ERROR,
                appResources.getString(R.string.hips_core_decline_error_technical_error),
                108
            )
        }

        if (mpiClient == null){
            throw HipsException(
                HipsDeclineErrorCode.TECHNICAL_ERROR,
                appResources.getString(R.string.hips_core_decline_error_technical_error),
                109
            )
        }

        try {
            // Zero is passed as the display duration here, while the error message below uses
            // 2000.
            mpiClient.displayTextOnTerminal("\n${hipsNonPaymentRequestMagSwipe.displayText}", 0, deviceInterface)
            emitter.onNext(NonPaymenMagSwipeResult.SwipeInProgress)

            val cardData = waitForCardData(mpiClient)
            // Classification is recomputed from the stored CardData with the same function the
            // handler used, so ICC_EMPTY cannot arrive from the queue.
            val emvCardStatusResponse = MiuraSwipeTransaction.canProcessMagSwipe(cardData.cardData)
            logger.log(logTag, "emvCardStatusResponse $emvCardStatusResponse")

            return when (emvCardStatusResponse) {
                EmvCardStatus.MAG_SWIPE_NULL, EmvCardStatus.ICC_PRESENT_CANCELLED,
                EmvCardStatus.ICC_EMPTY, EmvCardStatus.ICC_PRESENT_ERROR,
                EmvCardStatus.MAG_SWIPE_NOT_ALLOWED, EmvCardStatus.MAG_SWIPE_INCOMPLETE -> {
                    // For example, currentSwipeAttempts 3 with a MAG_SWIPE_INCOMPLETE read throws
                    // 105, while 2 returns CardSwipeFailed(3).
                    if(currentSwipeAttempts >= maxSwipeAttempts)
                    {
                        throw HipsException(
                            HipsDeclineErrorCode.INVALID_CARD,
                            appResources.getString(R.string.hips_core_decline_error_invalid_card),
                            105
                        )
                    }
                    // Resetting before returning lets the caller retry with the incremented count
                    // without hitting the 108 guard.
                    resetTransactionState()
                    val errorMessage = appResources.getString(R.string.hips_core_card_read_error_please_try_again)
                    mpiClient.displayTextOnTerminal(errorMessage, 2000, deviceInterface)
                    return NonPaymentTransactionResponse.CardSwipeFailed(currentSwipeAttempts + 1)
                }
                EmvCardStatus.MAG_SWIPE_OK -> {
                    // Copies the masked, encrypted and plain track fields from the terminal's
                    // CardData unchanged into the summary.
                    val summary = MagSwipeSummary(
                        maskedTrack2Data = cardData.cardData.maskedTrack2Data,
                        sredData = cardData.cardData.sredData,
                        sredKSN = cardData.cardData.sredKSN,
                        plainTrack1Data = cardData.cardData.plainTrack1Data,
                        plainTrack2Data = cardData.cardData.plainTrack2Data,
                        plainTrack1String = cardData.cardData.plainTrack1String,
                        plainTrack2String = cardData.cardData.plainTrack2String,
                        plainTrack3String = cardData.cardData.plainTrack3String
                    )

                    cardData.cardData.maskedTrack2Data?.let {
                        // Only the masked track 2 bytes are logged, as hex strings, and only when
                        // they are present.
                        logger.log(logTag, HexUtil.bytesToHexStrings(it.raw))
                    }

                    return NonPaymentTransactionResponse.CardSwipeOK(summary)
                }
            }
        } catch (ex: IOException) {
            logger.log(logTag, "process() exception! msg:{} ${ex.message} $ex")
            logger.log(logTag, "mAbortAttempted ${abortAttempted.get()}")
            // The abort goes straight to the client, so abortAttempted is not changed;
            // HipsExceptions thrown above are not caught here and propagate as they are.
            mpiClient.abortTransaction(deviceInterface)
            throw HipsException(
                HipsDeclineErrorCode.UNEXPECTED_ERROR,
                appResources.getString(R.string.hips_core_decline_error_unexpected_error),
                111
            )
        }
    }
}
